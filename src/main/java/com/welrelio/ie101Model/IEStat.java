/*
 * Plain holder for one IEStats row: StatName, ValueInt and ValueChar.
 */
package com.welrelio.ie101Model;

public class IEStat {
    public String StatName = "";
    public int ValueInt = 0;
    public String ValueChar = "";
}
