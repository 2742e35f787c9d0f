package com.calnelin.ibsheetLoader.loadCSV;

import com.calnelin.ibsheetLoader.IBSheetLoaderInterface;
import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * CSV 데이터 로더
 */
public class CSVLoader implements IBSheetLoaderInterface{
	private CSVReader reader;
	private InputStreamReader fr;
	private String encoding = "UTF-8";
	private List<String> sheetNames; //1개만 존재
	private char csvSpliter = ',';
	private String csvFullSpliter = "";
	private String csvFullSpliterBehind = "";
	private int csvSpliterLen = 1;
	private char escape = '\u0006';

	public CSVLoader(File file) throws Exception {
		this(file, null,"");
	}
	public CSVLoader(File file, String encoding, Character spliter) throws Exception {
		this(file, encoding,String.valueOf(spliter),null);
	}
	public CSVLoader(File file, String encoding, String spliter) throws Exception {
		this(file, encoding,spliter,null);
	}
	public CSVLoader(File file, String encoding, Character spliter, Character quot) throws Exception {
		this(file, encoding, String.valueOf(spliter), quot);
	}
	public CSVLoader(File file, String encoding, String spliter, Character quot) throws Exception {
		if(encoding == null || "".equals(encoding)){
			fr = new FileReader(file);
		}else{
			this.encoding = encoding;
			fr = new InputStreamReader(new FileInputStream(file), this.encoding);

		}
		if(spliter==null || "".equals(spliter) ){
			csvSpliter = ',';
			csvFullSpliter = String.valueOf(csvSpliter);
			csvSpliterLen = 1;
		}else{
			csvSpliter = spliter.charAt(0);
			csvFullSpliter = spliter;
			char[] temp = spliter.toCharArray();
			csvSpliterLen = temp.length;
			if(temp.length > 1){
				char[] temp2 = new char[temp.length-1];
				for(int i = 1 ; i < temp.length ; i++){
					temp2[i-1] = temp[i];
				}
				csvFullSpliterBehind = String.valueOf(temp2);
			}else{
				csvFullSpliterBehind = "";
			}
		}
		if(quot == null) quot = '\0';
		this.reader = new CSVReader( fr, csvSpliter, quot.charValue(), escape ) ;
		this.sheetNames = new ArrayList<String>();
		this.sheetNames.add("Sheet");
	}

	private boolean logWrite;
	@Override
	public void setLog(boolean logWrite){
		this.logWrite = logWrite;
	}
	public String getEncoding(){
		return this.encoding;
	}
	public InputStreamReader getFileReader(){
		return fr;
	}

	/**
	 * 읽기를 위해 열린 모든 Filestream을 Close한다
	 */
	@Override
	public void close() {
		if (fr != null){
			try {
				fr.close();
			}
			catch (IOException e){
			}
			fr = null;
		}
		if (reader != null){
			try {
				reader.close();
			}
			catch (IOException e){
			}
			reader = null;
		}
		if (dataList != null) {
			dataList.clear();
			dataList = null;
		}
	}
	/**
	 * sheet 갯수를 반출한다
	 */
	@Override
	public int getSheetNum(){
		return 1;
	}
	/**
	 * sheet 이름 목록을 반출한다
	 */
	@Override
	public List<String> getSheetNames(){
		return sheetNames;
	}
	/**
	 * 해당 CSV 데이터를 console에 출력한다
	 */
	@Override
	public void print() throws IOException {
		List<List<List<String>>> datalist =  getData();
		for(int snum=0;snum<datalist.size();snum++) {
			List<List<String>> s = datalist.get(snum);
			for(int i=0;i<s.size();i++){
				List<String> r = s.get(i);
				for(int j=0;j<r.size();j++){
					System.out.println( "SHEET "+snum+" row " + i + " cell " + j + " = " + r.get(j) );
				}
			}
		}
	}

	private List<List<List<String>>> dataList = null;

	@Override
	public List<List<List<String>>> getData(boolean mergeProcess) throws IOException {
		return getData();
	}

	@Override
	public List<List<List<String>>> getData() throws IOException {
		if(dataList!=null) return dataList;

		dataList = new ArrayList<List<List<String>>>();
		// this holds all of the data
		if(reader!=null){

			List<List<String>> rows = new ArrayList<List<String>>(); /* 데이터 전체 */
			String[] nextLine; /* 줄 단위 데이터*/
			while ((nextLine = reader.readNext()) != null) {
				if (nextLine != null) {
					// 하나의 행의 Cell정보가 들어갈 List
					List<String> cells = new ArrayList<String>();

					if(csvSpliterLen==1){
						for(String cellData:nextLine){
							cells.add( cellData );
						}
					}
					else{
						// multi-char separator: rejoin the reader's split on the first char, then split on the full separator
						String _tarr = "";
						for(int i = 0 ; i < nextLine.length ; i++){
							_tarr += ( ( i > 0 ? String.valueOf(csvSpliter) : "" ) + nextLine[i]);
						}

						if("ColLength".equals(csvFullSpliter)){
							cells.add( _tarr );
						}else{
							String[] temp = _tarr.split( Pattern.quote(csvFullSpliter), -1 );
							cells =  Arrays.asList(temp);
						}
					}

					rows.add( cells );
				}
			}
			dataList.add(rows);
		}

		return dataList;
	}
}
