/*
 * Stand-in for the outside class of the same name, which no registry serves:
 * only the members that this project calls, handed on to the Spring context.
 */
package bingosoft.jcf.service.impl;

import org.springframework.context.ApplicationContext;

public class ContextServiceLocator {

	private static final ContextServiceLocator instance = new ContextServiceLocator();

	private ApplicationContext context;

	private ContextServiceLocator(){}

	public static ContextServiceLocator getInstance(){
		return instance;
	}

	public ApplicationContext getContext() {
		return context;
	}

	public void setContext(ApplicationContext context) {
		this.context = context;
	}

	public boolean containsBean(String beanId){
		return context.containsBean(beanId);
	}

	public Object getBean(String beanId){
		return context.getBean(beanId);
	}

	public Object getBean(Class<?> type,String beanId){
		return context.getBean(beanId, type);
	}
}
