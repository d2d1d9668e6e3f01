/*
 * Gives access to a greenDAO City table in the "mirrorscope-db" database and seeds it from an XML
 * city list. getInstance opens the database, stores the session and CityDao in static fields and
 * starts a background seed. The query methods read those statics, so getInstance must be called
 * before any of them. Queries return provinces (CityLevel "1"), the children of a parent code, and
 * one city by name, with the lists sorted by name.
 */
package com.pelnotro.mirrorScope.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelnotro.mirrorScope.bean.City;
import com.pelnotro.mirrorScope.utils.CityXmlPaser;

import java.util.List;

public class DataBaseManager {

	private static Context context;
	
	/**
	 * Built once, eagerly; getInstance always returns it, while its static state is replaced on
	 * each call.
	 */
	private static DataBaseManager cityManager = new DataBaseManager();

    private static DaoMaster daoMaster;
    private static DaoSession daoSession;
    private static SQLiteDatabase db;
    private static CityDao cityDao;
    
    private static String dbName = "mirrorscope-db";

    private DataBaseManager(){
    	
    }
    
    
	/**
	 * Every call opens a new helper, replaces db, session and cityDao, and starts another seed
	 * thread; the empty-table check keeps repeat calls from inserting twice.
	 */
	public static DataBaseManager getInstance(Context _context) {
		context = _context;
		// DevOpenHelper drops and recreates all tables when the schema version rises, so the seed
		// runs again after such an upgrade.
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context,
				dbName, null);
		db = helper.getWritableDatabase();
		daoMaster = new DaoMaster(db);
		daoSession = daoMaster.newSession();

		cityDao = daoSession.getCityDao();
		
		initLocalData(context);

		return cityManager;
	}

	/**
	 * Ignores its argument and sets nothing; an instance made here still uses the static DAO.
	 */
	public DataBaseManager(Context context) {
	}
    
	private static void initLocalData(final Context context) {
		new Thread() {
			@Override
			public void run() {
				// The table is seeded only when it is empty, so the XML is parsed once per
				// install. Queries made right after the first call may see no rows until the
				// insert commits. One check at a time, so two calls can't both seed.
				synchronized (DataBaseManager.class) {
					if (cityDao.count() == 0) {
						addDataToDB();
					}
				}
			}
		}.start();
	}
	
    private static void addDataToDB()
    {
        try
        {
            System.out.println("addCityList----------------start:" +System.currentTimeMillis() );
            List<City> citys = CityXmlPaser.Paser(context);
            if (citys != null)
            	cityDao.insertInTx(citys);
            System.out.println("addCityList----------------end:" +System.currentTimeMillis() );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    
	/**
	 * 获取所有省份
	 */
    public List<City> getPro()
    {
        return cityDao
                .queryBuilder()
                .where(CityDao.Properties.CityLevel.eq("1"))
                 .orderAsc(CityDao.Properties.CityName).list();
    } 
    
    
    /**
	 * 获取该省份下的市，县/区
	 * @param cityCode
	 */
    public List<City> getSubCity(String cityCode)
    {
        return cityDao.queryBuilder()
        							  .where(CityDao.Properties.CityParentCode.eq(cityCode)).orderAsc(CityDao.Properties.CityName).list();
    }  
    
    
	/**
	 * 根据城市名称获取城市信息
	 * 
	 * @param cityName
	 */
    public City getCityBycityName(String cityName)
    {
        return cityDao.queryBuilder()
                            .where(CityDao.Properties.CityName.eq(cityName)).unique();
    }
    
}
