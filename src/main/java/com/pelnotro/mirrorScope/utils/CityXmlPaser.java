/*
 * Reads the XML resource named by configName into a list of City objects with an Android pull
 * parser. A RECORDS start tag creates the list and each RECORD start tag begins a new City. Field
 * tags fill that City through nextText, and the RECORD end tag appends it. A missing resource
 * leaves the result null, and a parse error returns whatever list exists so far.
 */
package com.pelnotro.mirrorScope.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.XmlResourceParser;

import com.pelnotro.mirrorScope.bean.City;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class CityXmlPaser {
    protected static final String TAG = CityXmlPaser.class.getSimpleName();
    /**
     * Name of the resource looked up under the xml resource type. Since it is public and static,
     * changing it changes what every later Paser call reads.
     */
    public static String configName = "t_city";

    @SuppressLint("NewApi")
    public static List<City> Paser(Context context) {
        List<City> cityList = null;
        // getIdentifier returns 0 when no resource of that name and type exists, which sends
        // control to the else branch.
        int id = context.getResources().getIdentifier(configName, "xml", context.getPackageName());
        if (id != 0) {
            XmlResourceParser xmlResourceParser = context.getResources().getXml(id);
            // Starting at -1 matches no case, so the first pass does nothing and goes straight to
            // next().
            int eventType = -1;
            City city = null;
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                try {
                    switch (eventType) {
                    //开始解析
                    case XmlResourceParser.START_DOCUMENT:
                        break;
                    case XmlResourceParser.START_TAG:
                        String _node = xmlResourceParser.getName();
                        //开始解析某个结点
                        if (_node.equalsIgnoreCase("RECORDS")) {
                            // The list exists only after a RECORDS tag. Records must sit inside
                            // it, or the add on the RECORD end tag has no list to add to.
                            cityList = new ArrayList<City>();
                        } else if (_node.equalsIgnoreCase("RECORD")) {
                            // Each RECORD starts a fresh City. Field tags are only valid inside a
                            // RECORD, because before one city is null.
                            city = new City();
                        } else if (_node.equalsIgnoreCase("city_id")) {
                            // nextText returns the element's text and leaves the parser on its end
                            // tag, so the field's END_TAG is not a RECORD end.
                            city.setCityId(xmlResourceParser.nextText());
                        } else if (_node.equalsIgnoreCase("city_code")) {
                            city.setCityCode(xmlResourceParser.nextText());
                        } else if (_node.equalsIgnoreCase("city_parent_code")) {
                            city.setCityParentCode(xmlResourceParser.nextText());
                        } else if (_node.equalsIgnoreCase("city_name")) {
                            city.setCityName(xmlResourceParser.nextText());
                        } else if (_node.equalsIgnoreCase("city_level")) {
                            city.setCityLevel(xmlResourceParser.nextText());
                        }
                        break;
                    case XmlResourceParser.END_TAG:
                        String _node2 = xmlResourceParser.getName();
                        if (_node2.equalsIgnoreCase("RECORD")) {
                            // A City joins the list only when its RECORD closes, after all its
                            // fields have been set.
                            cityList.add(city);
                        }
                        break;
                    }
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                    // The parser is closed before the early return, and the caller gets the
                    // records read so far, or null if RECORDS was never reached.
                    xmlResourceParser.close();
                    return cityList;
                } catch (IOException e) {
                    e.printStackTrace();
                    xmlResourceParser.close();
                    return cityList;
                }
                // 读取下一个事件失败时只打印异常并继续
                try {
                    eventType = xmlResourceParser.next();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            xmlResourceParser.close();
        } else {
            try {
                // The exception is thrown and caught at once only to print a stack trace, and the
                // method then returns null.
                throw new Exception("res/xml/" + configName + ".xml not found...", new FileNotFoundException());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return cityList;

    }
}
