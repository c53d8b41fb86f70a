/*
 * Wraps one SQLite file that is copied from the app's assets into the databases folder, and reads
 * and writes its practice data through SQLiteOpenHelper. Because onCreate builds no tables,
 * copyDataBase has to have run before the query methods can find Tests, TestDetails, IEStats,
 * ietips or IEVersion. Tests rows become IETest objects and TestDetails rows become IEQuestion
 * objects. Single flags and counters are kept as keyed rows in IEStats and ietips, each written by
 * one method and read back by a partner method. Each method opens a connection from the helper,
 * runs one or a few statements and closes it again, and most failures are swallowed and come back
 * as 0, false, an empty string or an empty list.
 */
package com.welrelio.ie101Model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.welrelio.ie101.GlobalVars;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class IEDatabaseHandler extends SQLiteOpenHelper {

    /**
     * Must name the same file that SQLiteOpenHelper opens from DATABASE_NAME in the app's
     * databases folder, so it is taken from the context. Otherwise the copy and the helper would
     * use different files.
     */
    private final String DATA_PATH;

    // Database Name
    private static final String DATABASE_NAME = "ie101.sqlite";
    private static final int MY_DB_VERSION = 1;

    /**
     * Kept so copyDataBase can reach the assets to read the bundled database file.
     */
    private final Context myContext;
    /**
     * Passed to SQLiteOpenHelper and also written into IEVersion by updateDBVersion; since
     * onUpgrade does nothing, raising it changes only the stored version numbers, never the
     * tables.
     */
    private static final int DATABASE_VERSION = 1;

    public IEDatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.myContext = context;
        DATA_PATH = context.getDatabasePath(DATABASE_NAME).getPath();
    }

    // database is copied from assets, nothing to create here
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Empty, so a version change leaves the copied file's schema exactly as it came from the
     * assets.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // get this db version number
    public int getDBVersion() {
        // Stays 0 when the table, the row or the value can't be read, so 0 means no version was
        // found; if the first IEVersion row holds 5, the result is 5.
        int ret = 0;
        SQLiteDatabase db = null;

        // Opening, querying and closing share one try, so a failure at any of these steps also
        // returns 0.
        try {
            db = this.getReadableDatabase();
            final String sql = "select Version from IEVersion;";
            Cursor c = db.rawQuery(sql, null);

            if (c.moveToFirst()) {
                try {
                    ret = c.getInt(0);
                } catch (Exception ignored) {
                }
            }

            c.close();
            db.close();
        } catch (Exception ignored) {
        }

        return ret;
    } // end getDBVersion

    // Check if db has been copied over already
    public boolean checkDataBaseExist() {
        // Checks only that a file is present, not that it holds the copied tables: once any method
        // here has opened the helper, a file already exists at this path, so true can also mean an
        // empty database.
        File file = new File(DATA_PATH);

        return  file.exists();
    }

    // Copy the database from assets to data for the application to use
    public void copyDataBase() throws IOException {
        // Open your local db as the input stream
        // MUST open conn on SQLiteOpenHelper before folder get copied over else a wrong db will be copied over
        try {
            // Opening through the helper creates the databases folder and a file at DATA_PATH, so
            // the output stream below has a directory to write into; closing it again means the
            // file is overwritten with no live connection on it.
            SQLiteDatabase dbr = this.getReadableDatabase();
            if (dbr.isOpen()) dbr.close();
        } catch (Exception ignored) {
        }

        String outFileName = DATA_PATH;

        // Both streams are closed at the end, also when the copy fails.
        try (InputStream myInput = myContext.getAssets().open(DATABASE_NAME);
             // Open the empty db as the output stream
             OutputStream myOutput = new FileOutputStream(outFileName)) {

            // transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            // read returns -1 at the end of the asset, which ends the loop, and each pass writes
            // only the bytes actually read; a 2500-byte asset is written as 1024, 1024 and 452
            // bytes.
            int length;

            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
        }

    }

    ////////////////////////////////////////////////////////////////////
    // get List of IE tests
    public ArrayList<IETest> getListOfTests() {
        // Empty when Tests has no rows or the query fails; when it succeeds, the rows are sorted
        // by TestName.
        ArrayList<IETest> ret = new ArrayList<IETest>();
        IETest testObj;
        Cursor c = null;
        String sql = "";
        SQLiteDatabase db = this.getReadableDatabase();

        sql = "Select TestID, TestName, Part1Description, Part2Description, Enabled, DonePractising From Tests Order By TestName;";

        try {
            c = db.rawQuery(sql, null);

            if (c.moveToFirst()) {
                do {
                    testObj = new IETest();

                    testObj.TestID = c.getString(0);
                    testObj.TestName = c.getString(1);
                    // Part1Description fills TestTopic1 and Part2Description fills CueCardName;
                    // the indexes follow the SELECT list, so reordering its columns means changing
                    // these numbers.
                    testObj.TestTopic1 = c.getString(2);
                    testObj.CueCardName = c.getString(3);
                    testObj.Enabled = c.getInt(4);
                    // The DonePractising column is stored in the field named DoneProcessing.
                    testObj.DoneProcessing = c.getInt(5);

                    ret.add(testObj);
                } while (c.moveToNext());
            }      // endif

            c.close();
        } catch (Exception ignored) {
        }

        // Closed outside the try, so the connection is released even when the query or a column
        // read throws.
        db.close();
        return ret;
    } // end function

    // get class for a single IE test
    public IETest getTest(String testID) {
        // If no row has this testID, the fresh IETest is returned with its default fields instead
        // of null.
        IETest ret = new IETest();
        Cursor c = null;
        String sStart;
        String sDone;
        String sql = "";
        SQLiteDatabase db = this.getReadableDatabase();
        // Parsing works only when gSQLDateTimeFormat matches the YYYY-MM-DD HH:MM:SS text that
        // datetime('now', 'localtime') stores in the update methods; otherwise the date fields
        // stay unset.
        SimpleDateFormat sd = new SimpleDateFormat(GlobalVars.gSQLDateTimeFormat, Locale.getDefault());

        sql = "SELECT TestID, DonePractising, DoneTime, StartTime, Enabled, TestName FROM Tests " +
                                "WHERE TestID='" + testID + "';";

        try {
            c = db.rawQuery(sql, null);

            // Only the first matching row is read.
            if (c.moveToFirst()) {
                ret.TestID = c.getString(0);
                ret.DoneProcessing = c.getInt(1);

                sDone = c.getString(2);
                // A NULL DoneTime becomes an empty string, which skips parsing and leaves
                // TestEndTime as IETest sets it; a value that won't parse is ignored the same way.
                if (sDone == null) sDone = "";

                try {
                    if (sDone.length() > 0) {
                        ret.TestEndTime = sd.parse(sDone);
                    }       // endif
                } catch (Exception ignored) {}

                sStart = c.getString(3);
                // StartTime gets the same handling for TestTime: NULL or unparsable text leaves it
                // unset.
                if (sStart == null) sStart = "";

                try {
                    if (sStart.length() > 0) {
                        ret.TestTime = sd.parse(sStart);
                    }       // endif
                } catch (Exception ignored) {}

                ret.Enabled = c.getInt(4);
                ret.TestName = c.getString(5);
            }

            c.close();
        } catch (Exception ignored) {
        }

        db.close();
        return ret;
    } // end function

    ///////////////////////////////////////////////////////////////
    // returns all questions under this test
    public ArrayList<IEQuestion> getQuestionsOfTest(String testID) {
        ArrayList<IEQuestion> ret = new ArrayList<IEQuestion>();
        IEQuestion quesObj;
        Cursor c = null;
        int index = 0;
        String sDoneWhen;
        String sAsked;
        String sql = "";
        SQLiteDatabase db = this.getReadableDatabase();
        SimpleDateFormat sd = new SimpleDateFormat(GlobalVars.gSQLDateTimeFormat, Locale.getDefault());

        // Part>=0 drops rows with a negative Part, and ordering by QuestionIndex fixes the
        // sequence that the local counter below renumbers.
        sql = "SELECT QuestionText, QuestionIndex, MaxTimeAllowed, DonePractising, _ID, Part, AskedWhen, DoneWhen FROM TestDetails " +
                "WHERE TestID='" + testID + "' AND Part>=0 Order By QuestionIndex;";

        try {
            c = db.rawQuery(sql, null);

            if (c.moveToFirst()) {
                do {
                    // The counter starts at 0 and is raised before use, so questions are numbered
                    // from 1 in cursor order; stored indexes 4, 9 and 12 become 1, 2 and 3.
                    index++;
                    quesObj = new IEQuestion();

                    // The raw column text is stored, and the same call also fills
                    // DecryptedQuestionText.
                    quesObj.setEncryptedQuestionText(c.getString(0));
                    quesObj.QuestionIndex = index;      // note using local var instead of reading off the db
                    quesObj.MaxTimeAllowed = c.getInt(2);
                    quesObj.DonePractising = c.getInt(3);
                    // ID is the row's _ID, the key that updateTEstQuestionAskedWhen and
                    // updateTestQuestionDoneWhen match on.
                    quesObj.ID = c.getInt(4);
                    quesObj.Section = c.getInt(5);

                    // NULL becomes an empty string so no parse is tried and AskedWhen stays null;
                    // DoneWhen below follows the same rule.
                    sAsked = c.getString(6);if (sAsked == null) sAsked = "";
                    try {
                        if (sAsked.length() > 0) {
                            quesObj.AskedWhen = sd.parse(sAsked);
                        }       // endif
                    } catch (Exception ignored) {
                    }

                    sDoneWhen = c.getString(7);if (sDoneWhen == null) sDoneWhen = "";
                    try {
                        if (sDoneWhen.length() > 0) {
                            quesObj.DoneWhen = sd.parse(sDoneWhen);
                        }       // endif
                    } catch (Exception ignored) {
                    }

                    ret.add(quesObj);
                } while (c.moveToNext());
            }      // endif

            c.close();
        } catch (Exception ignored) {
        }

        db.close();
        return ret;
    } // end function

    // returns all questions under this test, with QuestionID as the question id
    public ArrayList<IEQuestion> getQuestionsOfTestSample(String testID) {
        ArrayList<IEQuestion> ret = new ArrayList<IEQuestion>();
        IEQuestion quesObj;
        Cursor c = null;
        int index = 0;
        String sAsked;
        String sDoneWhen;
        String sql = "";
        SQLiteDatabase db = this.getReadableDatabase();
        SimpleDateFormat sd = new SimpleDateFormat(GlobalVars.gSQLDateTimeFormat, Locale.getDefault());

        // Same columns and mapping as getQuestionsOfTest, except that ID here comes from
        // QuestionID, not _ID, so the update methods that match on _ID would target whichever row
        // has that number as its _ID.
        sql = "SELECT QuestionText, QuestionIndex, MaxTimeAllowed, DonePractising, QuestionID, Part, AskedWhen, DoneWhen FROM TestDetails " +
                "WHERE TestID='" + testID + "' AND Part>=0 Order By QuestionIndex;";

        // With no try here, a failed query or column read throws to the caller instead of
        // producing an empty list.
        c = db.rawQuery(sql, null);

        if (c.moveToFirst()) {
            do {
                index++;
                quesObj = new IEQuestion();

                quesObj.setEncryptedQuestionText(c.getString(0));
                quesObj.QuestionIndex = index;      // note using local var instead of reading off the db
                quesObj.MaxTimeAllowed = c.getInt(2);
                quesObj.DonePractising = c.getInt(3);
                quesObj.ID = c.getInt(4);
                quesObj.Section = c.getInt(5);

                sAsked = c.getString(6);if (sAsked == null) sAsked = "";
                try {
                    if (sAsked.length() > 0) {
                        quesObj.AskedWhen = sd.parse(sAsked);
                    }       // endif
                } catch (Exception ignored) {
                }

                sDoneWhen = c.getString(7);if (sDoneWhen == null) sDoneWhen = "";
                try {
                    if (sDoneWhen.length() > 0) {
                        quesObj.DoneWhen = sd.parse(sDoneWhen);
                    }       // endif
                } catch (Exception ignored) {
                }

                ret.add(quesObj);
            } while (c.moveToNext());
        }      // endif

        c.close();
        db.close();
        return ret;
    } // end function

    // update QuestionAskedWhen flag
    public void updateTEstQuestionAskedWhen(int ID) {
        // Stamps the local time as text into AskedWhen of the row whose _ID equals ID; an ID with
        // no matching row changes nothing.
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            String query = "UPDATE TestDetails SET AskedWhen=datetime('now', 'localtime') WHERE _ID=" + String.valueOf(ID) + ";";
            // rawQuery only prepares the statement, and moving the cursor steps it, which is what
            // makes the UPDATE take effect.
            Cursor cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            cursor.close();
        } catch (Exception ignored) {
        }

        db.close();
    } // end function

    // update QuestionDoneWhen flag
    public void updateTestQuestionDoneWhen(int ID) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // Besides the time, sets DonePractising to 1, which newSession later resets to 0.
            String query = "UPDATE TestDetails SET DoneWhen=datetime('now', 'localtime'), DonePractising=1 WHERE _ID=" + String.valueOf(ID) + ";";
            Cursor cursor = db.rawQuery(query, null);

            cursor.moveToFirst();
            cursor.close();
        } catch (Exception ignored) {
        }

        db.close();
    } // end function

    // mark test as done
    public void markTestDonePractising(String TestID) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // Sets DonePractising to 1 and stamps DoneTime for the Tests rows with this TestID;
            // getTest reads both back.
            String query = "UPDATE Tests SET DonePractising=" + String.valueOf(1) + ", " +
                            "DoneTime=datetime('now', 'localtime') " +
                            "WHERE TestID='" + TestID + "';";
            Cursor cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            cursor.close();
        } catch (Exception ignored) {
        }

        db.close();
    } // end function

    // mark test started
    public void markTestStartTime(String TestID) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // Only StartTime is stamped; DonePractising and DoneTime are left as they are.
            String query = "UPDATE Tests SET StartTime=datetime('now', 'localtime') " +
                            "WHERE TestID='" + TestID + "';";
            Cursor cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            cursor.close();
        } catch (Exception ignored) {
        }

        db.close();
    } // end function

    // reset all records to start practising from beginning
    public void newSession() {
        String query;
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // The five updates run on one connection without a transaction, so if one throws,
            // those already run stay applied and the rest are skipped; a failure on Session3
            // leaves CueCards reset but Questions, TestDetails and Tests unchanged. Only the
            // DonePractising flags are cleared, not the stored times.
            query = "UPDATE CueCards SET DonePractising=0;";
            db.execSQL(query);

            query = "UPDATE Session3 SET DonePractising=0;";
            db.execSQL(query);

            query = "UPDATE Questions SET DonePractising=0;";
            db.execSQL(query);

            query = "UPDATE TestDetails SET DonePractising=0;";
            db.execSQL(query);

            query = "UPDATE Tests SET DonePractising=0;";
            db.execSQL(query);
        } catch (Exception ignored) {}

        db.close();
    }// end function

    //////////////////////////////////////////////////////
    // mark a new tip has been shown
    public void markTipShown(String tipname, int times) {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql;

        // REPLACE deletes a row that clashes on a unique key and inserts the new one, so when
        // tipname is that key the stored shown value becomes times instead of gaining a duplicate
        // row.
        sql = "REPLACE INTO ietips(tipname, shown) VALUES('" + tipname + "'," + String.valueOf(times) + ");";

        try {
            Cursor cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();
            cursor.close();
        } catch (Exception ignored) {}

        db.close();
    } // end function

    // mark finished tests in db
    public void updateTestDoneDB(ArrayList<IETest> tests) {
        SQLiteDatabase db = this.getWritableDatabase();
        SimpleDateFormat sd = new SimpleDateFormat(GlobalVars.gSQLDateTimeFormat, Locale.getDefault());
        SQLiteStatement update;
        String doneTime;
        String startTime;

        // Statement
        String sql = "Update Tests SET DonePractising=" + String.valueOf(1) + ", " +
                "DoneTime=?, " +
                "StartTime=? WHERE TestID=?;";
        // Compiled once and reused for every test; clearBindings drops the previous test's values
        // before the new ones are bound.
        update = db.compileStatement(sql);

        for (IETest test : tests) {
            // Formatting runs outside the try, so each test needs non-null TestEndTime and
            // TestTime, or the loop ends with an exception.
            doneTime = sd.format(test.TestEndTime);
            startTime = sd.format(test.TestTime);

            update.clearBindings();

            // Bind
            update.bindString(1, doneTime);
            update.bindString(2, startTime);
            update.bindString(3, test.TestID);

            // Execute
            try {
                // Each execute has its own try, so one failing row doesn't stop the rest, and a
                // TestID with no row updates nothing.
                update.execute();
            } catch (Exception ignored) {
            }
        }

        db.close();
    } // end function

    // flag all IETest in db to Enabled = 1
    public void enableAllTests() {
        SQLiteDatabase db = this.getWritableDatabase();
        SQLiteStatement update;

        // Statement
        String sql = "Update Tests SET Enabled=" + String.valueOf(1) + ";";
        // With no WHERE clause, every Tests row becomes Enabled=1, after which getNumTestsLocked
        // returns 0.
        update = db.compileStatement(sql);

        // Execute
        try {
            update.execute();
        } catch (Exception ignored) {
        }

        db.close();
    } // end function

    // flag if app has been review in playStore
    public void markAppReviewDone() {
        SQLiteDatabase db = this.getWritableDatabase();
        SQLiteStatement  update;

        // Statement
        String sql = "REPLACE INTO IEStats(StatName, ValueInt, ValueChar) VALUES('AppRated', 1, 'Yes');";

        // Stores ValueInt 1 under AppRated, the exact value hasAppReviewed compares against.
        try {
            update = db.compileStatement(sql);
            // Execute
            update.execute();
        } catch (Exception ignored) {
        }

        db.close();
    }   // end function

    // flag to see if app has been review in playStore
    public boolean hasAppReviewed() {
        Cursor c = null;
        String sql = "";
        SQLiteDatabase db = this.getReadableDatabase();
        int value = 0;
        boolean ret;

        sql = "select ValueInt from IEStats WHERE StatName='AppRated';";

        try {
            c = db.rawQuery(sql, null);

            if (c.moveToFirst()) {
                if (!c.isNull(0)) value = c.getInt(0);
            }

            c.close();
        } catch (Exception ignored) {}

        db.close();
        // Only a ValueInt of exactly 1 counts; a missing row, NULL, or a value such as 2 gives
        // false.
        ret = (value == 1);
        return ret;
    }   // end function

    ////////////////////////////////////////////////////////////////
    // get number of times app has run
    public int getNumTimesAppHasRun() {
        // 0 when the NumRun row is missing, NULL or unreadable; nothing here increments the count,
        // so it is whatever updateNumTimesAppHasRun last stored.
        int ret = 0;
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = this.getReadableDatabase();
            final String sql = "select ValueInt from IEStats WHERE StatName='NumRun';";
            c = db.rawQuery(sql, null);

            if (c.moveToFirst())  {
                if (!c.isNull(0)) ret =  c.getInt(0);
            }

            c.close();
            db.close();
        } catch (Exception ignored) {}

        return ret;
    } // end function

    // save number of times app has run
    public void updateNumTimesAppHasRun(int numTime) {
        SQLiteDatabase db = null;
        SQLiteStatement  update;
        String sql;

        try {
            db = this.getWritableDatabase();
            // Only StatName and ValueInt are listed, so a REPLACE that overwrites an existing
            // NumRun row leaves ValueChar at the column default rather than its earlier value.
            sql = "REPLACE INTO IEStats(StatName, ValueInt) VALUES('NumRun', ?);";
            update = db.compileStatement(sql);

            update.clearBindings();
            update.bindLong(1, numTime);

            // Execute
            update.execute();
            db.close();
        } catch (Exception ignored) {}
    } // end function

    ///////////////////////////////////////////////////////
    // flag if Tests Pack has been bought
    public void TestsBought() {
        SQLiteDatabase db = this.getWritableDatabase();
        SQLiteStatement  update;

        // Statement
        String sql = "REPLACE INTO IEStats(StatName, ValueInt) VALUES('Tests', 1);";

        // Stores 1 under the Tests stat; hasTestsBought returns that raw value.
        try {
            update = db.compileStatement(sql);
            // Execute
            update.execute();
        } catch (Exception ignored) {
        }

        db.close();
    } // end function

    // detect if tests pack has been bought
    public int hasTestsBought() {
        Cursor c = null;
        String sql = "";
        SQLiteDatabase db = this.getReadableDatabase();
        // Returns the raw ValueInt rather than a boolean, and 0 when the row is absent or NULL.
        int ret = 0;

        sql = "select ValueInt from IEStats WHERE StatName='Tests';";

        try {
            c = db.rawQuery(sql, null);

            if (c.moveToFirst()) {
                if (!c.isNull(0)) ret = c.getInt(0);
            }

            c.close();
        } catch (Exception ignored) {}
        db.close();
        return ret;
    } // end function

    // get num of tests disabled
    public int getNumTestsLocked() {
        Cursor c = null;
        String sql = "";
        SQLiteDatabase db = this.getReadableDatabase();
        int ret = 0;

        // count(*) always yields one row, so 0 means either that no test has Enabled=0 or that the
        // query failed.
        sql = "SELECT count(*) as num from Tests Where Enabled=0;";

        try {
            c = db.rawQuery(sql, null);

            if (c.moveToFirst()) {
                if (!c.isNull(0)) ret = c.getInt(0);
            }

            c.close();
        } catch (Exception ignored) {}
        db.close();
        return ret;
    } // end function

    ///////////////////////////////////////////////////////
    // test tip has been shown
    public void markTestTipShown() {
        SQLiteDatabase db = this.getWritableDatabase();
        SQLiteStatement  update;

        // Statement
        String sql = "REPLACE INTO IEStats(StatName, ValueInt, ValueChar) VALUES('TestTip', 1, 'Yes');";

        // Writes ValueInt 1 under TestTip, which hasTestTipShown compares against 1.
        try {
            update = db.compileStatement(sql);
            // Execute
            update.execute();
        } catch (Exception ignored) {
        }

        db.close();
    }   // end function

    // detect if tests tip has been shown
    public boolean hasTestTipShown() {
        Cursor c = null;
        String sql = "";
        SQLiteDatabase db = this.getReadableDatabase();
        int value = 0;
        boolean ret;

        sql = "select ValueInt from IEStats WHERE StatName='TestTip';";

        try {
            c = db.rawQuery(sql, null);

            if (c.moveToFirst()) {
                if (!c.isNull(0)) value = c.getInt(0);
            }

            c.close();
        } catch (Exception ignored) {}

        db.close();
        // True only for a stored 1; a missing row or NULL leaves value at 0.
        ret = (value == 1);
        return ret;
    } // end function

    /////////////////////////////////////////////////////////
    // returns the shown value of the disclaim tip, 0 if not recorded
    public int NeedNotShowModelAnswerDisclaim() {
        // Reads the ietips row that both markTipShown with tipname disclaim and
        // updateModelAnswerDisclaim write, so the result is whichever shown value was stored last.
        int ret = 0;
        Cursor c = null;

        SQLiteDatabase db = this.getReadableDatabase();

        try {
            String query = "SELECT shown from ietips WHERE tipname='disclaim';";
            c = db.rawQuery(query, null);

            if (c.moveToFirst()) {
                if (!c.isNull(0)) {
                    ret =  c.getInt(0);
                }
            }
            c.close();
        } catch (Exception ignored) {
        }

        db.close();
        return ret;
    } // end function

    // mark record to disable model answer user guide
    public void updateModelAnswerDisclaim() {
        SQLiteDatabase db = this.getWritableDatabase();
        SQLiteStatement update;

        try {
            // Sets shown to exactly 1 for the disclaim tip, overwriting any count that
            // markTipShown stored before.
            String sql = "REPLACE INTO ietips(tipname, shown) VALUES('disclaim', 1);";
            update = db.compileStatement(sql);
            update.execute();
        } catch (Exception ignored) {
        }

        db.close();
    } // end function

    ///////////////////////////////////////////////////////
    // create user id etc
    public boolean createUser(String UserDisplayName, String Tag, String Username) {
        // Starts true and turns false if any of the three writes fails; each write stands alone,
        // so the ones that succeeded stay stored when another fails.
        boolean ret = true;
        SQLiteDatabase db = this.getWritableDatabase();
        SQLiteStatement  update;
        String sql;

        sql = "REPLACE INTO IEStats(StatName, ValueInt, ValueChar) VALUES('Username', 1, ?);";
        try {
            update = db.compileStatement(sql);
            // String.valueOf with a String argument resolves to the Object overload, which turns
            // null into the text "null", so bindString is never given a null.
            update.bindString(1, String.valueOf(Username));
            update.execute();
        } catch (Exception ignored) {
            ret = false;
        }

        sql = "REPLACE INTO IEStats(StatName, ValueInt, ValueChar) VALUES('UserDisplayName', 1, ?);";
        try {
            update = db.compileStatement(sql);
            update.bindString(1, String.valueOf(UserDisplayName));
            update.execute();
        } catch (Exception ignored) {
            ret = false;
        }

        sql = "REPLACE INTO IEStats(StatName, ValueInt, ValueChar) VALUES('UserTag', 1, ?);";
        try {
            update = db.compileStatement(sql);
            update.bindString(1, String.valueOf(Tag));
            update.execute();
        } catch (Exception ignored) {
            ret = false;
        }

        db.close();

        return ret;
    } // end function

    // get username
    public String getUserName() {
        // Reads the Username row that createUser writes; an empty string when it is absent or
        // NULL.
        Cursor c = null;
        String sql = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String ret = "";

        sql = "select ValueChar from IEStats WHERE StatName='Username';";

        try {
            c = db.rawQuery(sql, null);

            if (c.moveToFirst()) {
                if (!c.isNull(0)) ret = c.getString(0);
            }

            c.close();
        } catch (Exception ignored) {
        }

        db.close();
        return ret;
    } // end function

    ///////////////////////////////////////////////////////
    // record terms of use agreed by user
    public void TOUAgreed() {
        SQLiteDatabase db = this.getWritableDatabase();
        SQLiteStatement  update;

        // Statement
        String sql = "REPLACE INTO IEStats(StatName, ValueInt, ValueChar) VALUES('TOU', 1,'');";

        // Stores ValueInt 1 under TOU; hasTOUShown returns true only for that value.
        try {
            update = db.compileStatement(sql);
            // Execute
            update.execute();
        } catch (Exception ignored) {
        }

        db.close();
    } // end function

    // detect if terms of use have been agreed
    public boolean hasTOUShown() {
        Cursor c = null;
        String sql = "";
        SQLiteDatabase db = this.getReadableDatabase();
        boolean ret = false;

        sql = "select ValueInt from IEStats WHERE StatName='TOU';";

        try {
            c = db.rawQuery(sql, null);

            if (c.moveToFirst()) {
                if (!c.isNull(0)) {
                    // Any other stored number, such as 0 or 2, leaves the result false, and so
                    // does a missing row.
                    if (c.getInt(0) == 1) ret = true;
                    else ret = false;
                }
            }

            c.close();
        } catch (Exception ignored) {
        }

        db.close();

        return ret;
    } // end function

////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////
    // get num of times the feedback section of a test viewed
    public int getNumFeedbackTViewed() {
        // Reads the NumTViewed counter that updateNumTHasViewed writes; 0 when it is missing, NULL
        // or unreadable.
        int ret = 0;
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = this.getReadableDatabase();
            final String sql = "select ValueInt from IEStats WHERE StatName='NumTViewed';";
            c = db.rawQuery(sql, null);

            if (c.moveToFirst())  {
                if (!c.isNull(0)) ret =  c.getInt(0);
            }

            c.close();
            db.close();
        } catch (Exception ignored) {}

        return ret;
    }   // end function

    // save number of times the feedback section of a test has been viewed
    public void updateNumTHasViewed(int numTime) {
        SQLiteDatabase db = null;
        SQLiteStatement  update;
        String sql;

        try {
            db = this.getWritableDatabase();
            // As with NumRun, the passed count replaces the stored one outright, and the REPLACE
            // resets ValueChar.
            sql = "REPLACE INTO IEStats(StatName, ValueInt) VALUES('NumTViewed', ?);";
            update = db.compileStatement(sql);

            update.clearBindings();
            update.bindLong(1, numTime);

            // Execute
            update.execute();
            db.close();
        } catch (Exception ignored) {}
    } // end function

    /**
     * Reads the text column DBVersion of the first IEVersion row, unlike getDBVersion, which reads
     * the integer Version; an empty string when absent or NULL.
     */
    public String getDBStringVersion() {
        String ret = "";
        Cursor c = null;
        String sql = "";
        SQLiteDatabase db = null;

        sql = "select DBVersion from IEVersion;";

        try {
            db = this.getReadableDatabase();
            c = db.rawQuery(sql, null);
            if (c.moveToFirst()) if (!c.isNull(0)) ret = c.getString(0);
            c.close();
            db.close();
        } catch (Exception ignored) {
        }

        return ret;
    } // end function

    // store the db version number
    public void updateDBVersion() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // With no WHERE clause, every IEVersion row gets DATABASE_VERSION (1), which
            // getDBVersion then returns.
            String query = "Update IEVersion set Version = " + String.valueOf(DATABASE_VERSION) + ";";
            Cursor cursor = db.rawQuery(query, null);

            cursor.moveToFirst();
            cursor.close();
            db.close();
        } catch (Exception ignored) {
        }
    } // end function

} // end class
