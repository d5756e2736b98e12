/*
 * Two request handlers that log their inputs at debug level and write an HTML reply through
 * ActionContext. The second handler is mapped to "receive" and gets its request data bound into a
 * Bean.
 */
package bingo.action;

import bingo.annotation.RequestMapping;
import bingo.common.annotation.Param;
import bingo.common.annotation.ParamBean;
import bingo.web.action.BaseAction;
import bingo.web.common.ActionContext;

import bingosoft.jcf.util.DateUtil;
import bingosoft.jcf.util.TimerUtil;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.commons.lang.StringEscapeUtils;

public class BusinessAction extends BaseAction {

	public void sayHello(@Param("id") Long id,@Param("name") String name) throws ServletException, IOException{
		log.debug("id = "+id+" ,name = "+name);
		ActionContext.renderHtml("Hello Baby , It Works !");
	} 
	
	@RequestMapping("receive")
	public void receive(@ParamBean Bean bean) throws ServletException, IOException{
		log.debug("id = "+bean.getId());
		log.debug("CreateDate = "+TimerUtil.dateToStr(bean.getCreateDate()));
		log.debug("Memo = "+bean.getMemo());
		// The memo is HTML-escaped before it is written. The creation date is formatted with the
		// pattern yyyy-MM-dd, while the debug line above uses TimerUtil's own format.
		ActionContext.renderHtml("Hello , Id = "
									+bean.getId()
									+", CreateDate = "
									+DateUtil.DateToString(bean.getCreateDate(), "yyyy-MM-dd")
									+",Memo = "
									+StringEscapeUtils.escapeHtml(bean.getMemo()));
	}

}
