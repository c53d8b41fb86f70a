/*
 * Holds one test's data, walks its question list with a cursor, and records progress in two
 * places. Start and done times go through IEDatabaseHandler and are mirrored in the fields. The
 * shared and downloaded flags are empty marker files named after TestID in gTestDataFolder. Model
 * answers sit in the same folder as TestID_section_questionId with .mp3 or .txt.
 */
package com.welrelio.ie101Model;

import android.content.Context;

import com.welrelio.ie101.GlobalVars;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * One test with its questions and a cursor over them. The shared and downloaded states are kept
 * as marker files beside the answers in gTestDataFolder, so they outlive the object.
 */
public class IETest {
    public String TestID = "";
    public String TestName = "";
    public String TestTopic1 = "";
    public String CueCardName = "";
    public int Enabled = 0;
    public int DoneProcessing = 0;
    public Date TestTime;
    public Date TestEndTime;
    public ArrayList<IEQuestion> Questions = new ArrayList<IEQuestion>();
    public int CurrentQuestionIndex = -1;      // -1 is before the first question
    public int NumOnlineAnswers = 0;
    public boolean ModelAnswer = false;

    public boolean isTestEnabled() {
        return Enabled == 1;
    }

    public boolean hasDone() {
        return DoneProcessing == 1;
    }

    // moves the cursor on; null past the end
    public IEQuestion nextQuestion() {
        // Past the end the index is pinned at Questions.size(), so repeated calls keep returning
        // null instead of growing the index; with three questions the calls give indexes 0, 1, 2,
        // then null with the index at 3.
        if (CurrentQuestionIndex + 1 >= Questions.size()) {
            CurrentQuestionIndex = Questions.size();
            return null;
        }
        CurrentQuestionIndex++;
        return Questions.get(CurrentQuestionIndex);
    }

    public void markStartTime(Context c) {
        IEDatabaseHandler db = new IEDatabaseHandler(c);
        db.markTestStartTime(TestID);
        db.close();
        TestTime = new Date();
    }

    public void markDonePractising(Context c) {
        // Each call opens and closes its own handler, so these methods need only a Context and
        // keep no connection between calls.
        IEDatabaseHandler db = new IEDatabaseHandler(c);
        db.markTestDonePractising(TestID);
        db.close();
        DoneProcessing = 1;
        TestEndTime = new Date();
    }

    // ------------------------------------------------ shared answers
    private File marker(String kind) {
        // gTestDataFolder ends with a separator, so for TestID IE02 and kind .shared this names
        // IE02.shared directly inside that folder.
        return new File(GlobalVars.gTestDataFolder + TestID + kind);
    }

    private static void touch(File f) {
        // createNewFile returns false when the file already exists, so touching twice does no
        // harm; an I/O error is swallowed and the flag simply stays unset.
        try {
            f.createNewFile();
        } catch (IOException ignored) {
        }
    }

    public boolean hasUploaded() {
        return marker(".shared").exists();
    }

    public void uploadFinished() {
        touch(marker(".shared"));
    }

    public void RemoveUploadedInfo() {
        marker(".shared").delete();
    }

    // ------------------------------------------------ model answers
    public String getModelSoundFileName(int section, String questionId) {
        return TestID + "_" + section + "_" + questionId + ".mp3";
    }

    public String getModelTextFileName(int section, String questionId) {
        return TestID + "_" + section + "_" + questionId + ".txt";
    }

    public String getModelSoundFilePath(int section, String questionId) {
        return GlobalVars.gTestDataFolder + getModelSoundFileName(section, questionId);
    }

    public String getModelTextFilePath(int section, String questionId) {
        return GlobalVars.gTestDataFolder + getModelTextFileName(section, questionId);
    }

    // the saved script, or "" when there is none
    public String getAnswerScripts(int section, String questionId) {
        File f = new File(getModelTextFilePath(section, questionId));
        // A missing file has length 0, and the FileInputStream constructor then throws
        // FileNotFoundException, which the catch turns into the empty string.
        byte[] text = new byte[(int) f.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            in.readFully(text);
            return new String(text, "UTF-8").trim();
        } catch (IOException e) {
            return "";
        }
    }

    public void DoneDownload() {
        touch(marker(".downloaded"));
    }

    public boolean hasDownloadedAnswers() {
        return marker(".downloaded").exists();
    }
}
