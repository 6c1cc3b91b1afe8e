/*
 * Holds the app's fixed strings and numbers: store links, prefixes that need a search term or
 * package id appended, server query prefixes, three image size presets and the home pages of
 * outside image tools. Nothing here changes at run time, and the one value not written out,
 * sdkVersion, is copied from AppConfig.
 */
package com.obvotra.components.utils;

public class Constants {
	  public static final String GoogleAppMarket = "market://search?q=com.valrotro";
	  /**
	   * The search and details prefixes are incomplete on their own; callers append a search term
	   * or a package id after the equals sign.
	   */
	  public static final String GoogleAppMarketSearch = "market://search?q=";
	  public static final String GoogleAppMarketDetails = "market://details?id=";
	  public static final String AmazonAppMarket = "http://www.amazon.com/gp/mas/dl/android?p=com.valrotro";
	  public static final String AmazonAppMarketSearch = "http://www.amazon.com/gp/mas/dl/android?s=";
	  public static final String ServerPage = "http://go.appserver.example";
	  public static final String PolicyPage = "http://vendor.example/?p=49";
	  /**
	   * These are the store links in use, and both point at the first store's constants. Links
	   * built from currMarketSearch need a search term appended.
	   */
	  public static final String currMarket = GoogleAppMarket;
	  public static final String currMarketSearch = GoogleAppMarketSearch;
	  public static final int sdkVersion = AppConfig.sdkVersion;
	  /**
	   * Each query prefix ends with a slash so an item id can follow it. Favorites.fav_getJSON
	   * appends the id and then a language parameter, and Utils.loadEffect appends the id alone.
	   */
	  public static final String QueryZalroTix = "http://appserver.example/xml/get_effect/";
	  public static final String QueryPhotoMontager = "http://appserver.example/xml/get/";
	  public static final String QueryPixAnimator = "http://appserver.example/xml/get_pixanimator/";
	  public static final String QueryPhotoFacer = "http://appserver.example/xml/get_face/";
	  
	  public static final int SizeLD = 500;
	  public static final int SizeNormal = 700;
	  public static final int SizeHD = 1500;
	  
	  /**
	   * These details links are complete as they stand. A name ending in Full points at a second
	   * package id with "full" added.
	   */
	  public static final String MarketZalroTix = "market://details?id=com.zalrotix";
	  public static final String MarketValroTro = "market://details?id=com.valrotro";
	  public static final String MarketPaintle = "market://details?id=com.paintle";
	  public static final String MarketPaintleFull = "market://details?id=com.paintlefull";
	  public static final String MarketPhotoFacer =  "market://details?id=com.photofacer";
	  public static final String MarketPhotoFacerFull =  "market://details?id=com.photofacerfull";
	  public static final String MarketPhotoMontager =  "market://details?id=com.photomontager";
	  public static final String MarketPhotoMontagerFull =  "market://details?id=com.photomontagerfull";
	  public static final String MarketSuperBanner =  "market://details?id=com.superbanner";
	  public static final String MarketSuperBannerFull =  "market://details?id=com.superbannerfull";
	  public static final String MarketPixAnimator =  "market://details?id=com.obvotra.pixanimator";
	  /**
	   * These are plain web pages, opened in a browser rather than a store.
	   */
	  public static final String GIMP="http://www.gimp.org/";
	  public static final String ImageMagick="http://www.imagemagick.org/script/index.php";
	  public static final String GMIC="http://gmic.sourceforge.net/";
	    
}
