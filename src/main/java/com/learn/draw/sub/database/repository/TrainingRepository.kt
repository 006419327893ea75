/*
 * Reads and updates the t_training table through a DAO taken from the App singleton. Single rows
 * go through the DAO's entity methods, while bit tests on the integer state column run as raw SQL
 * on its database. Bit 8 marks hidden rows and bit 16 marks the rows chosen by toggleStateByNames;
 * other queries combine bits 1, 2 and 4. When the DAO is null, each method returns null, zero,
 * false or an empty list, or does nothing.
 */
package com.learn.draw.sub.database.repository

import com.learn.draw.sub.App
import com.learn.draw.sub.database.dao.TrainingDao
import com.learn.draw.sub.database.entity.Training

class TrainingRepository{
    /**
     * Resolved once when the repository is constructed; if App.getInstance() or drawDao is null,
     * it stays null for the life of this repository.
     */
    private val trainingDao = App.getInstance()?.drawDao?.getTrainingDao()

    fun loadTraining(id: Long): Training? {
        return trainingDao?.load(id)
    }

    fun saveTraining(training: Training): Long? {
        return trainingDao?.insertOrReplace(training)
    }

    fun getVisibleTrainings(): ArrayList<Training> {
        // A clear bit 8 means not hidden; markHidden sets that bit and markVisible clears it.
        return queryTrainings("select * from t_training where state&8=0", arrayOf())
    }

    fun getPendingIds(): ArrayList<Long> {
        // Selects rows with both bit 1 and bit 8 clear (9 = 1|8); for example, state 4 matches,
        // but states 5 and 12 do not.
        val cursor = trainingDao?.getDatabase()?.rawQuery("select _id from t_training where state&9=0", arrayOf())
        val pendingIds = arrayListOf<Long>()
        if ((cursor?.count ?: 0) > 0){
            val size = cursor!!.count
            pendingIds.ensureCapacity(size)
            while (cursor.moveToNext()) {
                pendingIds.add(cursor.getLong(0))
            }
        }
        cursor?.close()
        return pendingIds
    }

    fun countVisible(): Int {
        val cursor = trainingDao?.getDatabase()?.rawQuery("select count(*) from t_training where state&8=0", arrayOf())
        var count = 0
        if (cursor != null && cursor.moveToNext()) {
            count = cursor.getInt(0)
        }
        cursor?.close()
        return count
    }

    fun countFinished(): Int {
        // Counts rows with bit 1 set, whatever the other bits are.
        val cursor = trainingDao?.getDatabase()?.rawQuery("select count(*) from t_training where state&1=1", arrayOf())
        var count = 0
        if (cursor != null && cursor.moveToNext()) {
            count = cursor.getInt(0)
        }
        cursor?.close()
        return count
    }

    fun getNames(): ArrayList<String> {
        // Matches rows with bit 4 set and bit 1 clear, so state 4 or 6 matches and state 5 does
        // not.
        val cursor = trainingDao?.getDatabase()?.rawQuery("select name from t_training where state&5=4", arrayOf())
        val names = arrayListOf<String>()
        names.ensureCapacity(cursor?.count ?: 0)
        if (cursor != null) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0))
            }
        }
        cursor?.close()
        return names
    }

    fun clearStateBit4() {
        // Clears bit 4 on every row that has it; for example, state 13 becomes 9.
        trainingDao?.getDatabase()?.execSQL("update t_training set state=state&(~4) where state&4=4", arrayOf<String>())
    }

    fun getReadyIds(): ArrayList<Long> {
        // Matches rows with bit 1 set and bit 2 clear, so state 1 or 9 matches and state 3 does
        // not.
        val cursor = trainingDao?.getDatabase()?.rawQuery("select _id from t_training where state&3=1", arrayOf())
        val readyIds = arrayListOf<Long>()
        readyIds.ensureCapacity(cursor?.count ?: 0)
        if (cursor != null) {
            while (cursor.moveToNext()) {
                readyIds.add(cursor.getLong(0))
            }
        }
        cursor?.close()
        return readyIds
    }

    private fun queryTrainings(sql: String, selectionArg: Array<String>?): ArrayList<Training> {
        val cursor = trainingDao?.getDatabase()?.rawQuery(sql, selectionArg)
        val trainings = arrayListOf<Training>()
        trainings.ensureCapacity(cursor?.count ?: 0)
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // readEntity maps columns from offset 0, so the SQL must return every t_training
                // column in entity order, as select * does.
                trainings.add(trainingDao?.readEntity(cursor, 0)!!)
            }
        }
        cursor?.close()
        return trainings
    }

    fun updateTraining(training: Training) {
        trainingDao?.update(training)
    }

    fun markHidden(names: ArrayList<String>) {
        if (names.size > 0) {
            // Names are quoted and joined into an SQL IN list; for example, [a, b'c] gives
            // 'a','b''c'. An empty list skips the update.
            val sb = StringBuffer(quote(names[0]))
            for (i in 1 until names.size) {
                sb.append(',').append(quote(names[i]))
            }
            trainingDao?.getDatabase()?.execSQL("update t_training set " +
                    "state=state|8 where state&8=0 and name in ($sb)", arrayOf<String>())
        }
    }

    /**
     * Mirror of markHidden: clears bit 8, but only on named rows that have it set.
     */
    fun markVisible(names: ArrayList<String>) {
        if (names.size > 0) {
            val sb = StringBuffer(quote(names[0]))
            for (i in 1 until names.size) {
                sb.append(',').append(quote(names[i]))
            }
            trainingDao?.getDatabase()?.execSQL("update t_training set " +
                    "state=state&(~8) where state&8=8 and name in ($sb)", arrayOf<String>())
        }
    }

    fun existsByName(name: String): Boolean {
        // True when the query finds a row with this name.
        return trainingDao?.queryBuilder()?.where(TrainingDao.Properties.Name.eq(name))
                ?.unique() != null
    }

    fun toggleStateByNames(names: ArrayList<String>): Boolean {
        var allExist = false
        // Needs a non-empty list, because names[0] is read before anything else.
        val sb = StringBuffer(quote(names[0]))
        for (i in 1 until names.size) {
            sb.append(',').append(quote(names[i]))
        }
        val database = trainingDao?.getDatabase()
        // Counts named rows whose bit 16 is clear; the branches below compare that count with the
        // list size.
        val cursor = database?.rawQuery("select count(*) from t_training " +
                "where state&16=0 and name in ($sb)", arrayOf())
        if (cursor != null && cursor.moveToNext()) {
            allExist = true
            val count = cursor.getInt(0)
            cursor.close()
            if (count == names.size) {
                // Every named row lacks bit 16. The expression flips bit 16 on the selected rows,
                // so rows marked before are cleared and the named rows become marked.
                database?.execSQL("update t_training " +
                        "set state=(state&~16)|(~state&16) where state&16=16 or name in ($sb)")
            } else if (count == 0) {
                // No named row lacks bit 16, or none exist, so nothing changes and false is
                // returned.
                allExist = false
            } else {
                // Only some named rows lack bit 16, so bit 16 is cleared on every row and then set
                // on exactly the named rows.
                database?.execSQL("update t_training set state=state&(~16)")
                database?.execSQL("update t_training set state=state|16 where name in ($sb)")
            }
        } else {
            cursor?.close()
        }
        // True whenever the count row was read and its count was non-zero.
        return allExist
    }

    // Wraps a name in an SQL string literal, doubling single quotes so it cannot end the literal early
    private fun quote(name: String?): String = "'${name?.replace("'", "''")}'"
}
