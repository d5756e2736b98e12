/*
 * Stand-in for the outside class of the same name, which no registry serves:
 * only the member that this project calls.
 */
package bingosoft.jcf.util;

import java.util.Date;

public class TimerUtil {

	public static String dateToStr(Date date){
		return DateUtil.DateToString(date, "yyyy-MM-dd HH:mm:ss");
	}
}
