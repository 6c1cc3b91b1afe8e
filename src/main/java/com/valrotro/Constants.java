package com.valrotro;

public class Constants {
	static public final String GoogleAppMarket = "market://search?q=com.valrotro" ;
	static public final String AmazonAppMarket = "http://www.amazon.com/gp/mas/dl/android?p=com.valrotro" ;
	
	/**
	 * Pick the store here and keep currMarketSearch below pointing at the same store.
	 */
	static public final String currMarket = GoogleAppMarket ;
	
	static public final String GoogleAppMarketSearch = "market://search?q=" ;
	static public final String AmazonAppMarketSearch = "http://www.amazon.com/gp/mas/dl/android?s=" ;
	
	static public final String currMarketSearch = GoogleAppMarketSearch ;
}
