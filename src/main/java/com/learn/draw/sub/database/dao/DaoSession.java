/*
 * Creates and holds one DAO per entity for a single session. Each DAO gets a clone of the
 * DaoConfig that DaoMaster registered, with an identity scope of the requested type. Each DAO is
 * then registered under its entity class, so the session's generic calls find it. The getters
 * return these same instances for the life of the session.
 */
package com.learn.draw.sub.database.dao;

import com.learn.draw.sub.database.entity.Color2;
import com.learn.draw.sub.database.entity.Picture;
import com.learn.draw.sub.database.entity.Subject;
import com.learn.draw.sub.database.entity.Training;
import com.learn.draw.sub.database.entity.Work;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/** The DAOs of one session, each with its own copy of the DaoConfig (greenDAO generator form). */
public class DaoSession extends AbstractDaoSession {

    private final PictureDao pictureDao;
    private final SubjectDao subjectDao;
    private final TrainingDao trainingDao;
    private final WorkDao workDao;
    private final ColorDao colorDao;

    public DaoSession(Database db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        pictureDao = new PictureDao(config(daoConfigMap, PictureDao.class, type), this);
        subjectDao = new SubjectDao(config(daoConfigMap, SubjectDao.class, type), this);
        trainingDao = new TrainingDao(config(daoConfigMap, TrainingDao.class, type), this);
        workDao = new WorkDao(config(daoConfigMap, WorkDao.class, type), this);
        colorDao = new ColorDao(config(daoConfigMap, ColorDao.class, type), this);
        // registerDao lets session-level insert, update, load and delete by entity class reach the
        // matching DAO; saving a Work, for example, goes to workDao.
        registerDao(Picture.class, pictureDao);
        registerDao(Subject.class, subjectDao);
        registerDao(Training.class, trainingDao);
        registerDao(Work.class, workDao);
        registerDao(Color2.class, colorDao);
    }

    private static DaoConfig config(Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> map,
                                    Class<? extends AbstractDao<?, ?>> daoClass, IdentityScopeType type) {
        // Cloned so each session initialises its own identity scope. Changing the shared config
        // instead would make all sessions share one entity cache.
        DaoConfig config = map.get(daoClass).clone();
        config.initIdentityScope(type);
        return config;
    }

    public PictureDao getPictureDao() {
        return pictureDao;
    }

    public SubjectDao getSubjectDao() {
        return subjectDao;
    }

    public TrainingDao getTrainingDao() {
        return trainingDao;
    }

    public WorkDao getWorkDao() {
        return workDao;
    }

    public ColorDao getColorDao() {
        return colorDao;
    }
}
