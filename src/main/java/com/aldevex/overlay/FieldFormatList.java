/*
 * Turns a listing into one line of text by walking its field entries in order, formatting each
 * field's value and adding the entry's separator between that field and the next. Each entry is a
 * four-string array, and the same arrays are written to a Parcel and read back from it, which lets
 * AppConfig store the list in a settings Bundle.
 */
package com.aldevex.overlay;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldevex.search.IHomeAnnotation;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The text of a balloon view: listing fields, each with its format. A format holding "#" is a
 * DecimalFormat pattern, one holding "%s" a String.format pattern; without a format the value
 * shows as it is. The default stands in for a missing or zero value.
 */
public class FieldFormatList implements Parcelable
{
    /**
     * Each array holds the field name, format, default and separator at indexes 0 to 3; list order
     * is text order.
     */
    private final List<String[]> fieldFormats = new ArrayList<String[]>();

    public FieldFormatList()
    {
    }

    /**
     * @param separator the text between this field and the next, or null for none
     */
    public void addFieldFormat(String fieldName, String format, String defValue, String separator)
    {
        this.fieldFormats.add(new String[]
            {
                fieldName, format, defValue, separator
            });
    }

    public boolean containsField(String fieldName)
    {
        for (String[] fieldFormat : this.fieldFormats)
        {
            // Names are compared exactly, and the first match returns.
            if (fieldFormat[0].equals(fieldName))
            {
                return true;
            }
        }
        return false;
    }

    public String format(IHomeAnnotation annotation)
    {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < this.fieldFormats.size(); i++)
        {
            String[] fieldFormat = this.fieldFormats.get(i);
            text.append(formatField(annotation.getFieldValue(fieldFormat[0]), fieldFormat[1],
                    fieldFormat[2]));
            // The separator belongs to the field before it and is dropped after the last field;
            // for example, fields A and B with separator ", " give "A, B", not "A, B, ".
            if (fieldFormat[3] != null && i < this.fieldFormats.size() - 1)
            {
                text.append(fieldFormat[3]);
            }
        }
        return text.toString();
    }

    private static String formatField(String value, String format, String defValue)
    {
        String defText = defValue != null ? defValue : "";
        // A null or empty value gives the default, or an empty string when there is no default.
        if (TextUtils.isEmpty(value))
        {
            return defText;
        }
        if (format != null && format.contains("#"))
        {
            double number;
            try
            {
                number = Double.parseDouble(value);
            }
            catch (NumberFormatException e)
            {
                return defText;
            }
            // Zero also gives the default; with "#,##0", the value "250000" gives "250,000", while
            // "0" or non-numeric text gives the default.
            return number == 0 ? defText : new DecimalFormat(format).format(number);
        }
        if (format != null && format.contains("%s"))
        {
            // For example, "%s sq ft" with "1200" gives "1200 sq ft". This check comes after the
            // "#" check, so a format holding both is treated as a decimal pattern.
            return String.format(format, value);
        }
        return value;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The count comes first; createFromParcel reads it back to rebuild the same number of
        // arrays in the same order.
        dest.writeInt(this.fieldFormats.size());
        for (String[] fieldFormat : this.fieldFormats)
        {
            dest.writeStringArray(fieldFormat);
        }
    }

    public static final Parcelable.Creator<FieldFormatList> CREATOR =
            new Parcelable.Creator<FieldFormatList>()
            {
                @Override
                public FieldFormatList createFromParcel(Parcel source)
                {
                    FieldFormatList formatList = new FieldFormatList();
                    for (int count = source.readInt(); count > 0; count--)
                    {
                        formatList.fieldFormats.add(source.createStringArray());
                    }
                    return formatList;
                }

                @Override
                public FieldFormatList[] newArray(int size)
                {
                    return new FieldFormatList[size];
                }
            };
}
