/*
 * Exception with one message field tagged as field 1; equality, the string form and getMessage all
 * read that field alone.
 */
package com.amazon.storm.lightning.services.v2;

import com.amazon.whisperplay.thrift.TFieldMetadata;

public class LightningException extends Exception {

    @TFieldMetadata(id = 1)
    public String message;

    public boolean sameMessage(LightningException other)
    {
        if (other == null)
        {
            return false;
        }

        // Both messages null counts as equal, exactly one null as unequal, and otherwise the
        // strings are compared with equals.
        boolean this_present_message = true && (this.message != null);
        boolean other_present_message = true && (other.message != null);

        if (( this_present_message || other_present_message )) {
            if (!(this_present_message && other_present_message)) {
                return false;
            }

            if (!(this.message.equals(other.message))) {
                return false;
            }

        }

        return true;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }

        if (obj instanceof LightningException)
        {
            // Any subclass instance is also compared by message alone.
            return sameMessage((LightningException) obj);
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // A constant hash is consistent with equals, because equal instances always share it, but
        // every instance lands in the same hash bucket.
        return 0;
    }

    @Override
    public String toString()
    {

        StringBuffer stringBuffer = new StringBuffer();

        stringBuffer.append("LightningException(");

        stringBuffer.append("message:");
        if (this.message == null) {
            stringBuffer.append("null");
        } else {
            stringBuffer.append(this.message);
        }


        stringBuffer.append(")");

        return stringBuffer.toString();

    }

    @Override
    public String getMessage() {
        // Returns the field, not the message held by the Throwable base class.
        return message;
    }

}
