/*
 * Checks the Excel export as a browser would, over HTTP, and checks its error when the header is
 * missing. The first test starts the example servlet on a free port and downloads the workbook. It
 * then checks the response headers, the body length and every cell, stops the server, and checks
 * that the temp directory is empty.
 */
package com.velriren.exportdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.util.IOUtils;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.Test;

/**
 * Tests the export job as a web application calls it, and its failure path.
 */
public class ExportToExcelTest {

    @Test
    public void exportSendsWorkbookAsDownload() throws Exception {
        // Points java.io.tmpdir at a fresh directory so the final check can see whether the export
        // left any file behind.
        File tempDir = Files.createTempDirectory("export").toFile();
        System.setProperty("java.io.tmpdir", tempDir.getPath());
        String[] header = { "编号", "Name", "City" };
        // Port 0 lets Jetty choose a free port, which is read back with getLocalPort. The second
        // row is short, so its map has no City key.
        ServerConnector connector = ExportExample.start(0, new ExportExample("数据 报表.xls", ExportExample.excelData(header,
                new String[] { "1", "张三", "北京" }, new String[] { "2", "Bob" }, new String[] { "3", "Carol", "Oslo" })));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + connector.getLocalPort() + "/export").openConnection();
            assertEquals(200, connection.getResponseCode());
            assertEquals("application/msexcel", connection.getContentType());
            // The name is form-encoded as UTF-8: the space becomes "+" and the four Chinese
            // characters become twelve escapes.
            assertEquals("attachment; filename=%E6%95%B0%E6%8D%AE+%E6%8A%A5%E8%A1%A8.xls",
                    connection.getHeaderField("Content-Disposition"));
            InputStream in = connection.getInputStream();
            byte[] body = IOUtils.toByteArray(in);
            in.close();
            assertEquals(body.length, connection.getContentLengthLong());

            HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(body)).getSheetAt(0);
            // getLastRowNum is zero-based, so 3 means the header plus three data rows.
            assertEquals(3, sheet.getLastRowNum());
            assertArrayEquals(header, cells(sheet.getRow(0)));
            assertArrayEquals(new String[] { "1", "张三", "北京" }, cells(sheet.getRow(1)));
            // The missing City value must come out as an empty cell.
            assertArrayEquals(new String[] { "2", "Bob", "" }, cells(sheet.getRow(2)));
            assertArrayEquals(new String[] { "3", "Carol", "Oslo" }, cells(sheet.getRow(3)));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            connector.getServer().stop();
        }
        assertEquals(0, tempDir.list().length);
    }

    /**
     * getCell gives null for an absent cell, so this needs all three cells written in every row.
     */
    private static String[] cells(HSSFRow row) {
        return new String[] { row.getCell(0).getStringCellValue(), row.getCell(1).getStringCellValue(),
                row.getCell(2).getStringCellValue() };
    }

    @Test
    public void exportWithoutHeaderFails() {
        try {
            // The null response is never reached, because the empty map has no header entry and
            // export should throw first.
            new ExportToExcel().export("no-header.xls", new HashMap<String, Object>(), null);
            fail("export without a header should fail");
        } catch (ExportDataException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("表头数据异常"));
        }
    }
}
