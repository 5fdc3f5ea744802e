package com.velriren.exportdata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Plays the web application that calls the library: embedded Jetty with one servlet at /export
 * that sends excelData as a download.
 */
public class ExportExample extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final String exportFileName;

    private final Map<String, Object> excelData;

    public ExportExample(String exportFileName, Map<String, Object> excelData) {
        this.exportFileName = exportFileName;
        this.excelData = excelData;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            new ExportToExcel().export(exportFileName, excelData, response);
        } catch (ExportDataException e) {
            response.sendError(500, e.getMessage());
        }
    }

    /**
     * Puts the header, and one map a row keyed by header names, into excelData; a short row leaves
     * its last keys out.
     */
    static Map<String, Object> excelData(String[] header, String[]... rows) {
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        for (String[] values : rows) {
            Map<String, String> map = new HashMap<String, String>();
            for (int i = 0; i < values.length; i++) {
                map.put(header[i], values[i]);
            }
            data.add(map);
        }
        Map<String, Object> excelData = new HashMap<String, Object>();
        excelData.put("header", header);
        excelData.put("data", data);
        return excelData;
    }

    /**
     * Starts Jetty on the port (0 for a free one) with the servlet at /export.
     */
    static ServerConnector start(int port, ExportExample servlet) throws Exception {
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(servlet), "/export");
        server.setHandler(context);
        server.start();
        return (ServerConnector) server.getConnectors()[0];
    }

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("port", 8080), new ExportExample("example.xls", excelData(
                new String[] { "Name", "City", "Age" },
                new String[] { "Alice", "Berlin", "34" },
                new String[] { "Bob", "Lyon", "27" },
                new String[] { "Carol", "Oslo", "45" }))).getServer().join();
    }
}
