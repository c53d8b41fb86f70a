package com.welrelio.ie101;

/**
 * Stand-in for the question-text decoder. The question texts stay encrypted: this decodes nothing
 * and always throws, so IEQuestion keeps an empty DecryptedQuestionText.
 */
public class MyEncryptor {
    public String decrypt(String text, String key) throws Exception {
        throw new UnsupportedOperationException("question texts are not decoded here");
    }
}
