/*
 * Static helpers for data acquisition. They convert between Excel column letters and zero-based
 * indices, map value types to java.sql.Types codes, find the first date pattern that parses a
 * whole string, and write a value into a list at a position, padding the list when needed. The
 * methods keep no shared state, and only the String overload of insertElementToList calls another
 * method here.
 */
package quararix.daq;

import java.sql.Types;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import quararix.util.StringUtil;
import quararix.util.ValueType;

public final class DAQUtil {
    /**
     * 不允许对实例化
     */
    private DAQUtil() {

    }
    /**
     * 返回excel列名的在Excelworkbook中的第几列
     * @param colName 列名
     * @return 列名在excelworkbook中的第几列，从0开始。
     */
    public static int getExcelColNum(String colName) {
        // Null or empty input returns -1, and so does an all-digit name such as "12", since it is
        // empty once the digits are stripped.
        if (StringUtil.isNullOrEmpty(colName)) {
            return -1;
        }
        // 对传入的列名进行处理。如A1 等格式，获取其列号
        colName = colName.trim();
        // Digits are removed wherever they appear, so "B12" and "1B2" both become "B".
        colName = colName.replaceAll("\\d", "");
        StringBuffer buff = new StringBuffer(colName);
        // Reversing puts the letter for 26^i at index i, and lowercasing maps 'a'..'z' to 1..26.
        // Example: "AB" becomes "ba", giving 2*1 + 1*26 = 28, and 28 - 1 = 27.
        colName = buff.reverse().toString().toLowerCase();
        char[] chars = colName.toCharArray();
        int retVal = 0;
        int multiplier = 0;
        for (int i = 0; i < chars.length; i++) {
            multiplier = chars[i] - 'a' + 1;
            // The compound assignment narrows the double from Math.pow back to int.
            retVal += multiplier * Math.pow(26, i);
        }
        // The letters form a base-26 number with digits 1..26 and no zero, so subtracting 1 gives
        // the zero-based index.
        return retVal - 1;
    }

    /**
     * 由Excel列号得到列名
     * @param colIndex excel中列的序号，从0开始
     * @return 列名
     */
    public static String getExcelName(int colIndex) {
        // Moves to one-based numbering so the letter loop below works; any index below 0 fails the
        // next check.
        colIndex++;
        /* 检查是否允许的数字 */
        if (colIndex < 1) {
            throw new UnsupportedOperationException(
                    "Converted number must be greater than zero.");
        }
        int iBase = 26;
        /* 检查大小 */
        if (iBase > Character.MAX_RADIX) {
            throw new UnsupportedOperationException(
                    "This JRE can't convert to radix greater than 36");
        }

        /* 按26进制从最低位起换算成从A开始的字母，每位1到26 */
        StringBuilder name = new StringBuilder();
        while (colIndex > 0) {
            // Decrementing before each digit makes the digits run 1..26 with no zero letter.
            // Example: index 27 becomes 28; 27 % 26 = 1 gives 'B' and 27 / 26 = 1; the next pass
            // gives 'A', so the result is "AB".
            colIndex--;
            name.insert(0, (char) ('A' + colIndex % iBase));
            colIndex /= iBase;
        }
        return name.toString();
    }

    /**
     * 将smartbi的类型转换为sqltype
     * 
     * @param valueType smartbi的值类型
     * @return sql原生类型
     */
    public static int valueTypeToSqlType(ValueType valueType) {
        // 默认为OTHER
        int sqlType = Types.OTHER;
        // A null valueType throws NullPointerException at this enum switch. DOUBLE and LONG share
        // NUMERIC, and every unlisted constant keeps Types.OTHER.
        switch (valueType) {
            case INTEGER :
                sqlType = Types.INTEGER;
                break;
            case DOUBLE :
            case LONG :
                sqlType = Types.NUMERIC;
                break;
            case STRING :
                sqlType = Types.VARCHAR;
                break;
            case DATE :
                sqlType = Types.DATE;
                break;
            case DATETIME :
                sqlType = Types.TIMESTAMP;
                break;
            case ASCII :
                sqlType = Types.CLOB;
                break;
            default :
                break;
        }
        return sqlType;
    }

    /**
     * 尝试用每个模式的格式去解析日期，如果成功了返回该模式，如果所有模式都失败，返回null
     * 
     * @param dateString 日期字符串
     * @param parsePatterns 模式
     * @return 模式
     */
    public static String getDateFormat(String dateString, String[] parsePatterns) {
        if (StringUtil.isNullOrEmpty(dateString) || parsePatterns == null)
            return null;
        // One parser is reused for all patterns: applyPattern replaces the previous pattern, and
        // the position is reset for each try.
        SimpleDateFormat parser = new SimpleDateFormat();
        parser.setLenient(true);
        ParsePosition pos = new ParsePosition(0);
        for (int i = 0; i < parsePatterns.length; i++) {
            String pattern = parsePatterns[i];
            // 这里要处理iso格式的RFC 822时间 "yyyy-MM-dd'T'HH:mm:ssZZ" 的情形
            if (parsePatterns[i].endsWith("ZZ")) {
                // Only one trailing Z is dropped, so "ZZ" becomes "Z", and the shortened pattern
                // is what gets returned.
                pattern = pattern.substring(0, pattern.length() - 1);
            }
            parser.applyPattern(pattern);
            pos.setIndex(0);
            Date date = parser.parse(dateString, pos);
            // The whole string must be consumed. For example, "2020-01-01 10:00" parsed with
            // "yyyy-MM-dd" stops at index 10 of 16, so it is rejected and the next pattern is
            // tried. Lenient mode still accepts out-of-range fields.
            if (date != null && pos.getIndex() == dateString.length()) {
                return pattern;
            }

        }
        return null;
    }

    /**
     * 往targetList指定位置插入值，若index大于targetList长度，插入位置前部分填充null
     * @param index 插入到targetList中的位置
     * @param value 插入targetList的值
     * @param targetList 目标列表
     */
    public static void insertElementToList(int index, String value,
            List<String> targetList) {
        insertElementToList(index, value, targetList, null);
    }

    /**
     * 往targetList指定位置插入值，若index大于targetList长度，插入位置前部分填充appandDefaultValue
     * @param <T> 列表数据类型
     * @param index 插入到targetList中的位置
     * @param value 插入targetList的值
     * @param targetList 目标列表
     * @param appandDefaultValue 若index大于targetList长度，前面部分填充当值
     */
    public static <T> void insertElementToList(int index, T value,
            List<T> targetList, T appandDefaultValue) {
        // At or past the end, the list is padded with the default value until its size equals
        // index, then the value is appended so it lands at index. Example: size 2 and index 4 put
        // two pads at 2 and 3 and the value at 4.
        if (index >= targetList.size()) {
            while (index != targetList.size()) {
                targetList.add(appandDefaultValue);
            }
            targetList.add(value);
        } else {
            // Inside the list, the element at index is replaced rather than shifted, so the size
            // does not change; a negative index makes set throw IndexOutOfBoundsException.
            targetList.set(index, value);
        }
    }
}
