/*
 * Builds a one-sheet .xls workbook from a map holding a "header" string array and a "data" list of
 * row maps. It writes the workbook to a temporary file, then streams that file to an HTTP response
 * as a download. export runs generateExcelFile, which calls parseExcelData and returns the temp
 * path; writeToResponse then reads that path and deletes it. Failures come back as
 * ExportDataException carrying the underlying message.
 */
package com.velriren.exportdata;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;

/**
 * 
 * @ClassName: ExportToExcel
 * @Description: 导出数据成Excel 
 */
public class ExportToExcel {

    private HSSFWorkbook parseExcelData(Map<String,Object> excelData) throws ExportDataException {
        // 第一步，创建一个webbook，对应一个Excel文件
        HSSFWorkbook workBook = new HSSFWorkbook();
        // 第二步，在webbook中添加一个sheet,对应Excel文件中的sheet
        HSSFSheet sheet = workBook.createSheet();

        // 插入表头数据
        String[] header = (String[]) excelData.get("header");
        // Only a null header array is rejected here; the header order also fixes the column order
        // of every data row below.
        if (header == null) {
            throw new ExportDataException("表头数据异常");
        }
        HSSFRow rowTitle = sheet.createRow(0);
        for (int i = 0; i < header.length; i++) {
            rowTitle.createCell(i).setCellType(Cell.CELL_TYPE_STRING);
            rowTitle.createCell(i).setCellValue(header[i]);
        }

        // 插入数据
        @SuppressWarnings("unchecked")
        List<Map<String, String>> data = (List<Map<String, String>>) excelData.get("data");
        // Data starts at row 1 because row 0 holds the header titles.
        int y = 1;
        for (Map<String,String> map : data) {
            HSSFRow row = sheet.createRow(y);
            for (int x = 0; x < header.length; x++) {
                row.createCell(x).setCellType(Cell.CELL_TYPE_STRING);
                // Each row map is looked up by header text, so the column under "Name" takes the
                // value stored under key "Name".
                row.createCell(x).setCellValue(map.get(header[x]));
            }
            y++;
        }
        return workBook;

    }

    private String generateExcelFile(Map<String, Object> excelData) throws ExportDataException {
        // The name is a 17-digit millisecond timestamp, a random UUID and .xls, placed in the system
        // temp directory.
        String tempFileName = new File(System.getProperty("java.io.tmpdir"), new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + UUID.randomUUID() + ".xls").getPath();
        try (FileOutputStream os = new FileOutputStream(tempFileName)) {
            parseExcelData(excelData).write(os);
            os.flush();
            return tempFileName;
        } catch (Exception e) {
            // Removes the partial file on any failure, including a missing header, which is
            // re-wrapped with this message prefix.
            new File(tempFileName).delete();
            throw new ExportDataException("生成 excel 文件时异常: " + e.getMessage());
        }
    }

    private void writeToResponse(String exportFileName, String exportFileNamePath, HttpServletResponse response) throws ExportDataException {
        try (InputStream is = new BufferedInputStream(new FileInputStream(exportFileNamePath))) {
            byte[] buffer = new byte[is.available()];
            // URL encoding uses UTF-8 and turns spaces into '+', so "a b.xls" is sent as
            // "a+b.xls".
            exportFileName =URLEncoder.encode(exportFileName, "UTF-8");
            response.setContentType("application/msexcel");
            response.addHeader("Content-Disposition", "attachment; filename=" + exportFileName);
            // Taken before any read, so it is meant to report the full file size.
            response.addHeader("Content-Length", String.valueOf(is.available()));

            int nRead = 0;
            while ((nRead = is.read(buffer)) > 0) {
                response.getOutputStream().write(buffer,0,nRead);
            }
        } catch (IOException e) {
            throw new ExportDataException("写入 response 时异常: " + e.getMessage());
        } finally {
            // Runs whether or not streaming succeeded, so the temp file does not outlive the
            // request.
            new File(exportFileNamePath).delete();
        }
    }

    public void export(String exportFileName, Map<String, Object> excelData, HttpServletResponse response) throws ExportDataException{
        // The file is generated first; if that throws, nothing is written to the response.
        writeToResponse(exportFileName, generateExcelFile(excelData), response);
    }
}
