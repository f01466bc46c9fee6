/*
 * Named MIME type strings; OCTET_STREAM is what MimeUtils returns when detection from a stream or
 * bytes fails.
 */
package com.dorsatec.utils;

public interface MimeType {

	/**
	 * Interface fields are implicitly public static final, so these are constants even without the
	 * final keyword.
	 */
	public static String PDF = "application/pdf";
	public static String FDF = "application/vnd.fdf";

	public static String MS_WORD = "application/msword";
    /**
     * The 2007 variants are the Office Open XML types used by .docx, .xlsx and .pptx files.
     */
    public static String MS_WORD_2007 = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

    public static String MS_EXCEL = "application/vnd.ms-excel";
    public static String MS_EXCEL_2007 = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    public static String MS_POWERPOINT = "application/powerpoint";
    public static String MS_POWERPOINT_2007 = "application/vnd.openxmlformats-officedocument.presentationml.presentation";

	/**
	 * OCTET_STREAM is the generic binary type; UNKNOWN is a separate unregistered x- type.
	 */
	public static String OCTET_STREAM = "application/octet-stream";
	public static String UNKNOWN = "application/x-unknown";
	
	public static String PNG = "image/png";
	public static String JPG = "image/jpeg";
	public static String GIF = "image/gif";
	public static String EMF = "image/emf";
	public static String WMF = "image/wmf";
	public static String PCT = "image/pct";
	public static String DXF = "image/dxf";
	public static String PSD = "application/psd";
	
	public static String ODG = "image/odg";
	
	public static String BMP = "image/bmp";
	
	/**
	 * ODT, SXW, ODS, DOC and PSD use short forms rather than the registered names, so comparing
	 * them as strings with a type from a detector may not match.
	 */
	public static String ODT = "application/odt";
	public static String SXW = "application/sxw";
	
	public static String CSV = "text/csv";
	public static String PLAIN = "text/plain";
	public static String HTML = "text/html";

	public static String ODS = "application/ods";

	public static String DOC = "application/doc";
	
	public static String JSON = "application/json";
	
}
