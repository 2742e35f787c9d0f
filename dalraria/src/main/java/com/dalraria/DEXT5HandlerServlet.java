package com.dalraria;

import java.io.IOException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Start of the editor's upload handler: the servlet container calls it for every request.
 */
@WebServlet("/handler/upload")
public class DEXT5HandlerServlet extends HttpServlet {
	private static final String ALLOWED = "gif,jpg,jpeg,png,bmp,txt,pdf,zip";
	private static final int MAX_SIZE = 10 * 1024 * 1024;

	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		DEXT5Handler handler = new DEXT5Handler();
		handler.SetConfigPhysicalPath(getServletContext().getRealPath("/WEB-INF/config"));
		String result = handler.DEXTProcess(request, response, getServletContext(), ALLOWED, MAX_SIZE);
		// save-as and open-file write the response themselves and return ""
		if (result != null && result.length() > 0) {
			response.setContentType("text/html; charset=UTF-8");
			response.getWriter().write(result);
		}
	}
}
