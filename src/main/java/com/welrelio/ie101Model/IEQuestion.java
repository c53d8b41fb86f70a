package com.welrelio.ie101Model;

import android.content.Context;

import com.welrelio.ie101.GlobalVars;
import com.welrelio.ie101.MyEncryptor;

import java.io.File;
import java.util.Date;

// QUestion Class
public class IEQuestion {
    public int ID = 0;
    public int Section = 0;
    private String mEncText = "";      // hold text in encrypted format. set via setEncryptedQuestionText
    public String DecryptedQuestionText = "";
    public int QuestionTypeID = 0;
    public int TopicID = 0;
    public String WaveFilePath = "";
    public int MaxTimeAllowed = 0;
    public int DonePractising = 0;
    public Date AskedWhen;
    public Date DoneWhen;
    public int QuestionIndex = 0;     // index or order of this question in the list
    public String TestID = "";        // id of the test for which this question belongs to
    public boolean isPlaying = false;
    public boolean HasSampleAnswer = false;

    // constructor
    public IEQuestion() {
        // -1 means not loaded from the database; this overrides the field's 0.
        ID = -1;
    }

    // ----------------------------------------------------- getter
    public String getEncText() {
        return this.mEncText;
    }

    // path name for answer to this test q
    public String getWaveFilePath4Test() {
        // No separator is added, so gTestDataFolder must end with one. With ID 42 the name is
        // "answer_42" plus the extension.
        String ret = GlobalVars.gTestDataFolder + "answer_" + String.valueOf(this.ID) + GlobalVars.gRecordFileExtension;
        return ret;
    } // end function

    // ---------------------------------------------------- setter
    public void setEncryptedQuestionText(String v) {
        // If decryption fails, DecryptedQuestionText keeps its previous value, which is "" on a
        // new object.
        this.mEncText = v;

        // decrypt
        MyEncryptor enc = new MyEncryptor();
        try {
            this.DecryptedQuestionText = enc.decrypt(this.mEncText, "dmc1779");
        } catch (Exception ignored) {}
    } // end function

    //----------------------------------------------------------- methods
    public boolean hasRecordedFile()
    {
        boolean ret = false;

        String fileName = getWaveFilePath4Test();

        File file = new File(fileName);
        ret = file.exists();
        return ret;
    }   // end function

    /**
     * ID must be a TestDetails _ID for the update to find the row.
     */
    public void markAskedWhen4ATest(Context c) {
        IEDatabaseHandler db;

        db = new IEDatabaseHandler(c);
        db.updateTEstQuestionAskedWhen(this.ID);
        db.close();
    }   // end function

    public void markDoneWhen4ATest(Context c) {
        IEDatabaseHandler db;

        db = new IEDatabaseHandler(c);
        db.updateTestQuestionDoneWhen(this.ID);
        db.close();
    }   // end function

}
