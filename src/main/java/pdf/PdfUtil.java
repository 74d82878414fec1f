package pdf;


public class PdfUtil {

	public static void cad2other(String p0, String p1, String p2) {
		
	}

	public static void excel2pdf(String p0, String p1) {
		
	}

	public static void word2pdf(String p0, String p1) {
		
	}
}
