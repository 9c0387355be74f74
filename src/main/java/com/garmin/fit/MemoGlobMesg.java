/*
 * Builds a single shared template message, memo_glob with number 145, when the class loads, and
 * adds four field definitions to it in order.
 */
package com.garmin.fit;

public class MemoGlobMesg extends Mesg {

    protected static final Mesg memoGlobMesg;

    static {
        memoGlobMesg = new  Mesg ("memo_glob", 145);
        Field field;

        field = new Field("part_index", 250, 134, 1, 0, "", false, v0.UINT32);
        memoGlobMesg.fields.add(field);

        field = new Field("memo", 0, 13, 1, 0, "", false, v0.BYTE);
        memoGlobMesg.fields.add(field);

        field = new Field("message_number", 1, 132, 1, 0, "", false, v0.UINT16);
        memoGlobMesg.fields.add(field);

        field = new Field("message_index", 2, 132, 1, 0, "", false, v0.MESSAGE_INDEX);
        memoGlobMesg.fields.add(field);
    }

    /**
     * Passing null to the copying constructor gives an empty message named unknown.
     */
    protected MemoGlobMesg() {
        super(null);
    }

}
