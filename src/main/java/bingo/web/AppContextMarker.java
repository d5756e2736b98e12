/*
 * Holds a context marker per thread. Because the holder is inheritable, threads started after the
 * marker is set copy the parent's value, and a null marker is rejected.
 */
package bingo.web;

public class AppContextMarker {
	private static ThreadLocal<String> markerHolder = new InheritableThreadLocal<String>();
	
	private AppContextMarker(){}
	
	public static String currentContextMarker(){
		return markerHolder.get();
	}
	
	public static void setCurrentContextMarker(String marker){
		if(marker==null){
			throw new IllegalArgumentException("context marker can not be null");
		}
		markerHolder.set(marker);
	}
}
