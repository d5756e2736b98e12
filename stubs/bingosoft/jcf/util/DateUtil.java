/*
 * Stand-in for the outside class of the same name, which no registry serves:
 * only the member that this project calls.
 */
package bingosoft.jcf.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	public static String DateToString(Date date,String pattern){
		return date==null?null:new SimpleDateFormat(pattern).format(date);
	}
}
