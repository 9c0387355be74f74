/*
 * Holds one message: a name, a local number, an index, a timestamp and two field lists. Copying
 * keeps only fields whose b() is positive. setFieldValue finds a field by number, creates it
 * through H.a when it is absent, and then stores the value, optionally through a subfield.
 */
package com.garmin.fit;

import java.util.ArrayList;

public class Mesg {

    protected String name;
    protected int localNum;
    protected long timestamp;
    protected int index;
    protected ArrayList<Field> fields;
    protected ArrayList<u> developerFields;


    /**
     * Null gives an empty message named unknown. Otherwise each kept field is rebuilt as a new
     * object, so the copy's lists are its own.
     */
    public Mesg(Mesg mesg) {
        fields = new ArrayList<Field>();
        developerFields = new ArrayList<u>();
        if (mesg == null) {
            name = "unknown";
            localNum = l0.a_4;
            timestamp = 0;
        } else {
            name = mesg.name;
            localNum = mesg.localNum;
            index = mesg.index;
            timestamp = mesg.timestamp;

            for (Field field : mesg.fields) {
                if (field.b() > 0)
                    fields.add(new Field(field));
            }

            for (u field : mesg.developerFields) {
                if (field.b() > 0)
                    developerFields.add(new u(field));
            }
        }
    }

    public void addField(Field field) {
        fields.add(field);
    }

    /**
     * Linear search on c that returns the first match, or null when no field has that number.
     */
    public Field getField(int fieldNum) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).c == fieldNum)
                return fields.get(i);
        }
        return null;
    }


    public void setFieldValue(int fieldNum, int index, Object value, int subfieldIndex) {
        Field field;
        N0 subField = null;
        // 0xFFFE picks the first subfield whose b(this) accepts this message. If none accepts it,
        // 0xFFFF sends the value to the main field.
        if (subfieldIndex == 0xFFFE) // Get the first subfield that is valid
        {
            field = H.a(localNum, fieldNum);
            subfieldIndex = 0xFFFF;
            for (int i = 0; i < field.j.size(); i++) {
                if (field.j.get(i).b(this)) {
                    subfieldIndex = i;
                    break;
                }
            }
        }

        field = getField(fieldNum);
        // A missing field is built for this local number and appended before its value is set.
        if (field == null) {
            field = H.a(localNum, fieldNum);
            fields.add(field);
        }

        if (subfieldIndex != 0XFFFF) {
            subField = field.l(subfieldIndex);
            if (subField == null)
                throw new FitRuntimeException("com.garmin.fit.Field.setValue(): " + subfieldIndex + " is not a valid subfield index of " + field.b + ".");
        }
        field.i(index, value, subField);
    }


    protected Mesg(final String name, final int localNum) {
        this.name = new String(name);
        this.localNum = localNum;
        this.index = 0;
        fields = new ArrayList<Field>();
        developerFields = new ArrayList<u>();
        timestamp = 0;
    }

}
