/*
 * Maps two-letter language codes to fully qualified Lucene analyzer class names and builds an
 * analyzer for a code by reflection. The constructor fills the map once, and both public methods
 * only read it. buildAnalyzer looks up the class name, loads the class, and calls a CharArraySet
 * constructor when stop words are given, or the no-argument constructor otherwise. If that
 * constructor fails, it falls back to Class.newInstance. Any failure is logged and yields null
 * instead of an exception.
 */
package ro.dalvetec.textsearch;

import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used for creating the analyzer depending on the language that we must use for querying.
 * 
 */
public class LangToAnalyzer {
  
  /**
   * The supported static languages. 
   */
  private final HashMap<String, String> langToAnalyzer = new HashMap<String, String>();
  
  /**
   * Constructor which will initialize the mapping.
   */
  public LangToAnalyzer() {
    // Keys are matched exactly by HashMap lookup, so "EN" or "en-US" finds no analyzer. Class
    // names are resolved only inside buildAnalyzer, so a class missing from the classpath appears
    // there as a logged error and a null result, not at construction.
    langToAnalyzer.put("ar", "org.apache.lucene.analysis.ar.ArabicAnalyzer");
    langToAnalyzer.put("bg", "org.apache.lucene.analysis.bg.BulgarianAnalyzer");
    langToAnalyzer.put("br", "org.apache.lucene.analysis.br.BrazilianAnalyzer");
    langToAnalyzer.put("ca", "org.apache.lucene.analysis.ca.CatalanAnalyzer");
    langToAnalyzer.put("cs", "org.apache.lucene.analysis.cz.CzechAnalyzer");
    langToAnalyzer.put("da", "org.apache.lucene.analysis.da.DanishAnalyzer");
    langToAnalyzer.put("de", "org.apache.lucene.analysis.de.GermanAnalyzer");
    langToAnalyzer.put("el", "org.apache.lucene.analysis.el.GreekAnalyzer");
    langToAnalyzer.put("en", "org.apache.lucene.analysis.en.EnglishAnalyzer");
    langToAnalyzer.put("es", "org.apache.lucene.analysis.es.SpanishAnalyzer");
    langToAnalyzer.put("fa", "org.apache.lucene.analysis.fa.PersianAnalyzer");
    langToAnalyzer.put("fi", "org.apache.lucene.analysis.fi.FinnishAnalyzer");
    langToAnalyzer.put("fr", "org.apache.lucene.analysis.fr.FrenchAnalyzer");
    langToAnalyzer.put("ga", "org.apache.lucene.analysis.ga.IrishAnalyzer");
    langToAnalyzer.put("gl", "org.apache.lucene.analysis.gl.GalicianAnalyzer");
    langToAnalyzer.put("hi", "org.apache.lucene.analysis.hi.HindiAnalyzer");
    langToAnalyzer.put("hu", "org.apache.lucene.analysis.hu.HungarianAnalyzer");
    langToAnalyzer.put("hy", "org.apache.lucene.analysis.hy.ArmenianAnalyzer");
    langToAnalyzer.put("id", "org.apache.lucene.analysis.id.IndonesianAnalyzer");
    langToAnalyzer.put("it", "org.apache.lucene.analysis.it.ItalianAnalyzer");
    langToAnalyzer.put("lv", "org.apache.lucene.analysis.lv.LatvianAnalyzer");
    langToAnalyzer.put("nl", "org.apache.lucene.analysis.nl.DutchAnalyzer");
    langToAnalyzer.put("no", "org.apache.lucene.analysis.no.NorwegianAnalyzer");
    langToAnalyzer.put("pt", "org.apache.lucene.analysis.pt.PortugueseAnalyzer");
    langToAnalyzer.put("ro", "org.apache.lucene.analysis.ro.RomanianAnalyzer");
    langToAnalyzer.put("ru", "org.apache.lucene.analysis.ru.RussianAnalyzer");
    langToAnalyzer.put("sv", "org.apache.lucene.analysis.sv.SwedishAnalyzer");
    langToAnalyzer.put("th", "org.apache.lucene.analysis.th.ThaiAnalyzer");
    langToAnalyzer.put("tr", "org.apache.lucene.analysis.tr.TurkishAnalyzer");

    // Korean and Chinese share the CJK analyzer
    langToAnalyzer.put("ko", "org.apache.lucene.analysis.cjk.CJKAnalyzer");
    // "ko" and "zh" hold the same class name, but each buildAnalyzer call still creates a separate
    // instance.
    langToAnalyzer.put("zh", "org.apache.lucene.analysis.cjk.CJKAnalyzer");
    // Custom analyzer for the Japanese language.
    langToAnalyzer.put("ja", "ro.dalvetec.textsearch.analyzer.JapaneseAnalyzer");
  }
  
  private static final Logger logger = LoggerFactory
      .getLogger(LangToAnalyzer.class.getName());
  
  /**
   * Build the Lucene Analyzer object for the specified language.
   * 
   * @param lang Language to use for analysis.
   * @param stopWords Stop words to use for the analyze.
   * @return null if it cannot build the analyzer, analyzer instance otherwise.
   */
  public Analyzer buildAnalyzer(String lang, List<String> stopWords) {
    // Stays null when the language has no mapping or when loading and instantiation both fail,
    // which gives the documented null result.
    Analyzer analyzer = null;
    try {
      // A null lang also lands in the debug branch, because the map never holds a null key.
      String className = langToAnalyzer.get(lang);
      if (className != null) {
        Class<?> analyzerClass = Class.forName(className);
        if (stopWords != null) {
          // The true argument makes the stop-word set case-insensitive. If the class has no public
          // CharArraySet constructor, getConstructor throws and the catch takes over.
          try {
            // Try to set the stopWords
            analyzer = (Analyzer)analyzerClass.getConstructor(CharArraySet.class).newInstance(new CharArraySet(stopWords, true));
          } catch (Throwable e) {
            logger.warn("Cannot set stopwords to the analyzer of class " + analyzerClass + ". Leaving the default.", e);
            // This fallback drops the supplied stop words. If it throws as well, the exception
            // reaches the outer catch and null is returned.
            analyzer = (Analyzer)analyzerClass.newInstance();
          }
        } else {
          // Use the constructor without any parameters
          try {
            // Taken when stopWords is null, so the analyzer gets whatever its no-argument
            // constructor sets up.
            analyzer = (Analyzer)analyzerClass.getConstructor().newInstance();
          } catch (Throwable e) {
            logger.warn("Cannot build using the version only constructor of class " + analyzerClass + ". Leaving the default.", e);
            analyzer = (Analyzer)analyzerClass.newInstance();
          }
        }
      } else if (logger.isDebugEnabled()) {
        // The level check avoids building the message string when debug logging is off.
        logger.debug("No analyzer class mapping for language: " + lang);
      }
    } catch (Throwable e) {
      // Catching Throwable also covers ClassNotFoundException, ClassCastException and linkage
      // errors such as NoClassDefFoundError.
      logger.error("Cannot load analyzer due to: " + e, e);
    }
    
    return analyzer;
  }
  
  /**
   * The supported language. 
   * 
   * @return Sorted languages supported.
   */
  public String [] getSupportedLanguages() {
    // Copying the keys into a TreeSet sorts them in natural String order, so the result starts
    // "ar", "bg", "br". The array is a new copy, so changing it leaves the map untouched.
    return new TreeSet<String>(langToAnalyzer.keySet()).toArray(new String[0]);
  }

}
