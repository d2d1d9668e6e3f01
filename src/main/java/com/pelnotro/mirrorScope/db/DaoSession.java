/*
 * Holds the DAOs for one session. It copies CityDao's configuration from the master's map and
 * gives the copy its own identity scope of the requested type. It then registers the resulting
 * CityDao for City, so generic session calls reach it. clear empties that scope, so later loads
 * build fresh objects from the database.
 */
package com.pelnotro.mirrorScope.db;

import android.database.sqlite.SQLiteDatabase;

import com.pelnotro.mirrorScope.bean.City;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Session of the local database (greenDAO 2.1.0, in the form of its generated classes): holds
 * one DAO per entity.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig cityDaoConfig;

    private final CityDao cityDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The configuration is cloned so that each session's identity scope stays separate from
        // other sessions made from the same map.
        cityDaoConfig = daoConfigMap.get(CityDao.class).clone();
        cityDaoConfig.initIdentityScope(type);

        cityDao = new CityDao(cityDaoConfig, this);

        registerDao(City.class, cityDao);
    }

    public void clear() {
        cityDaoConfig.getIdentityScope().clear();
    }

    public CityDao getCityDao() {
        return cityDao;
    }

}
