/*
 * Converts variable values through named operators kept in one static concurrent map, which the
 * static block fills at class load and every instance shares. splitVariableAndOperations breaks a
 * string such as "name:toUpper:default(x)" into the variable followed by each operation. It first
 * rewrites a ternary "a?b:c" into an ifElse operation. operate then takes one of those operation
 * strings, parses its name and comma-separated parameters, looks the name up in the map and runs
 * the matching conversion on the value.
 */
package com.pelnelio.java.utils.variables.engine;

import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.java.utils.log.Log;
import com.pelnelio.java.utils.runtime.RuntimeUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Core operators for working on variable values.
 */
public class CoreOperatorHandler
implements IOperatorHandler
{
    public static CoreOperatorHandler INSTANCE = new CoreOperatorHandler(null, ":");

    /**
     * Set default, non-null value for a variable whose value is null
     */
    public static final String DEFAULT = "default";

    /**
     * Convert string to all uppercase alphabetic characters
     */
    public static final String TO_UPPER = "toUpper";

    /**
     * Convert string to all lowercase alphabetic characters
     */
    public static final String TO_LOWER = "toLower";

    /**
     * Convert string to title case, where the first character is uppercase
     */
    public static final String TO_TITLE = "toTitle";

    /**
     * Convert string to lowercase, then to title case
     */
    public static final String TO_TITLE_LOWER = "toTitleLower";

    /**
     * Convert a string value to a valid Java (or C) identifier; for example, "pins to do" becomes "pins_to_do"
     */
    public static final String TO_IDENTIFIER = "toIdentifier";

    /**
     * Convert a number or decimal integer string to a C hex constant; for example, "75" becomes "0x4b"
     */
    public static final String TO_C_HEX = "toCHex";

    /**
     * Convert a string into a quoted C string
     */
    public static final String TO_C_STRING = "toCString";

    /**
     * Return the parameter instead of the current value if running in developer mode
     */
    public static final String IF_DEV_MODE = "ifDevMode";

    /**
     * Return the first parameter if the current value is "true" (case insensitive) otherwise return the second parameter
     */
    public static final String IF_ELSE = "ifElse";

    /**
     * Remove the given number of characters from the end of the string
     */
    public static final String STRIP_END_CHARS = "stripEndChars";

    /**
     * Keyed by operator name; shared by all handlers, so an operator registered once is seen by
     * every instance.
     */
    private static Map<String, IOperation> operators = new ConcurrentHashMap<>();
    /**
     * May be longer than one character, since splitting matches it with startsWith at each
     * position.
     */
    protected String sep;
    protected IOperatorHandler parent;


    static {
        registerConversionOperator(DEFAULT, new IOperation() {
            @Override
            public String operate(String operation, String[] operationParameters, Object value)
            throws IOperation.OperationException
            {
                // Unlike the other operators, null is accepted here: the parameter is returned
                // only when the value is null, so "default(none)" on null gives "none".
                assertParameters(operationParameters, 1);
                if (value != null) {
                    return value.toString();
                } else {
                    return operationParameters[0];
                }
            }
        });

        // toUpper
        registerConversionOperator(TO_UPPER, new IOperation() {
            @Override
            public String operate(String operation, String[] operationParameters, Object value)
            throws IOperation.OperationException
            {
                assertParameters(operationParameters, -1 /*no parameters expected*/);
                assertNotNull(value);
                return value.toString().toUpperCase(Locale.ROOT);
            }
        });

        // toLower
        registerConversionOperator(TO_LOWER, new IOperation() {
            @Override
            public String operate(String operation, String[] operationParameters, Object value)
            throws IOperation.OperationException
            {
                assertParameters(operationParameters, -1 /*no parameters expected*/);
                assertNotNull(value);
                return value.toString().toLowerCase(Locale.ROOT);
            }
        });

        // toTitle
        registerConversionOperator(TO_TITLE, new IOperation() {
            @Override
            public String operate(String operation, String[] operationParameters, Object value)
            throws IOperation.OperationException
            {
                assertParameters(operationParameters, -1 /*no parameters expected*/);
                assertNotNull(value);
                return TextUtils.titleCase(value.toString());
            }
        });

        // toTitleLower
        registerConversionOperator(TO_TITLE_LOWER, new IOperation() {
            @Override
            public String operate(String operation, String[] operationParameters, Object value)
            throws IOperation.OperationException
            {
                assertParameters(operationParameters, -1 /*no parameters expected*/);
                assertNotNull(value);
                return TextUtils.titleCase(value.toString().toLowerCase(Locale.ROOT));
            }
        });

        // toIdentifier
        registerConversionOperator(TO_IDENTIFIER, new IOperation() {
            @Override
            public String operate(String operation, String[] operationParameters, Object value)
            throws IOperation.OperationException
            {
                assertParameters(operationParameters, -1 /*no parameters expected*/);
                assertNotNull(value);
                String id = value.toString();
                // An empty value becomes "_" because it has no first character to test.
                if (id.length() == 0) {
                    return "_";
                }
                // The underscore is prefixed rather than substituted, so the leading character is
                // kept, e.g. "2d" becomes "_2d".
                if (!Character.isJavaIdentifierStart(id.charAt(0))) {
                    id = '_' + id;
                }
                char[] idc = id.toCharArray();
                for (int i = 0; i < idc.length; i++) {
                    // Invalid characters are replaced one for one, so "a-b.c" becomes "a_b_c" and
                    // the length is unchanged after any prefix.
                    if (!Character.isJavaIdentifierPart(idc[i])) {
                        idc[i] = '_';
                    }
                }
                return new String(idc);
            }
        });

        // toCHex
        registerConversionOperator(TO_C_HEX, new IOperation() {
            @Override
            public String operate(String operation, String[] operationParameters, Object value)
            throws IOperation.OperationException
            {
                assertParameters(operationParameters, -1 /*no parameters expected*/);
                assertNotNull(value);
                // Non-numeric values are parsed as decimal longs, so text that isn't a decimal
                // integer fails with a NumberFormatException.
                if (value instanceof Number == false) {
                    value = Long.parseLong(value.toString());
                }
                // Long.toHexString gives lowercase digits with no padding, so "255" becomes
                // "0xff"; a negative value gives its two's complement, so -1 becomes
                // "0xffffffffffffffff".
                return "0x" + Long.toHexString(((Number)value).longValue());
            }
        });

        // toCString
        registerConversionOperator(TO_C_STRING, new IOperation() {
            @Override
            public String operate(String operation, String[] operationParameters, Object value)
            throws IOperation.OperationException
            {
                assertParameters(operationParameters, -1 /*no parameters expected*/);
                assertNotNull(value);
                String val = value.toString();
                return TextUtils.quote(val, '"');
            }
        });

        // ifDevMode
        registerConversionOperator(IF_DEV_MODE, new IOperation() {
            @Override
            public String operate(String operation, String[] operationParameters, Object value)
            throws IOperation.OperationException
            {
                assertParameters(operationParameters, 1);
                assertNotNull(value);
                String val = value.toString();
                // The value must still be non-null even when it is replaced by the parameter.
                if (RuntimeUtils.isPlatformPDELaunch()) {
                    val = operationParameters[0];
                }
                return val;
            }
        });

        // ifElse
        registerConversionOperator(IF_ELSE, new IOperation() {
            @Override
            public String operate(String operation, String[] operationParameters, Object value)
            throws IOperation.OperationException
            {
                assertParameters(operationParameters, 2);
                assertNotNull(value);
                String val = value.toString();
                // Only "true" in any letter case picks the first parameter; "yes", "1" or any
                // other text picks the second.
                if ("true".equalsIgnoreCase(val)) {
                    val = operationParameters[0];
                } else {
                    val = operationParameters[1];
                }
                return val;
            }
        });

        registerConversionOperator(STRIP_END_CHARS, new IOperation() {
            @Override
            public String operate(String operation, String[] operationParameters, Object value)
            throws IOperation.OperationException
            {
                assertParameters(operationParameters, 1);
                assertNotNull(value);
                String val = value.toString();
                int chars = 0;
                try {
                    // An unparseable count is logged and left at zero, so the value comes back
                    // unchanged.
                    chars = Integer.parseInt(operationParameters[0]);
                } catch (NumberFormatException e) {
                    Log.error(e);
                }
                // For "abc.txt" with 4 the result is "abc"; a count larger than the length or
                // below zero makes substring throw.
                return val.substring(0, val.length() - chars);
            }
        });
    }

    /**
     * Registers a conversion operator
     * @param suffix the operation name signaling a conversion
     * @param op the conversion to be applied
     */
    public static void registerConversionOperator(String suffix, IOperation op)
    {
        // A later registration under an existing name replaces the earlier one, including the core
        // operators.
        operators.put(suffix, op);
    }

    public CoreOperatorHandler(IOperatorHandler parent, String sep)
    {
        this.parent = parent;
        this.sep = sep;
    }

    protected static void assertNotNull(Object value)
    throws IOperation.OperationException
    {
        OperationUtils.assertNotNull(value);
    }

    protected static void assertParameters(String[] operationParameters, int expParamCount)
    throws IOperation.OperationException
    {
        OperationUtils.assertParameters(operationParameters, expParamCount);
    }

    @Override
    public String[] splitVariableAndOperations(String varWithOperations)
    {
        // if a ternary expression is provided, convert to its equivalent "ifElse" operator
        int questIdx = varWithOperations.indexOf('?');
        // Triggers only when '?' is past the first character and a literal ':' follows it; the
        // check uses ':' even if sep differs.
        if (questIdx > 0 && varWithOperations.indexOf(':', questIdx) > 0) {
            // ternary convert to ifElse.
            String var = varWithOperations.substring(0, questIdx);
            int colIdx = questIdx + 1;
            int parenCount = 0;
            // Looks for the first ':' outside parentheses after '?', so a then-branch such as
            // "(v:toUpper)" keeps its colon; if none is found colIdx ends at the length and the
            // else-branch is empty.
            for (; colIdx < varWithOperations.length(); colIdx++) {
                char ch = varWithOperations.charAt(colIdx);
                if (ch == '(') {
                    parenCount++;
                } else if (ch == ')') {
                    parenCount--;
                } else if (parenCount == 0 && ch == ':') {
                    break;
                }
            }
            String lhs = varWithOperations.substring(questIdx + 1, colIdx);
            // Outer parentheses are removed so the branch text goes into ifElse bare, e.g.
            // "flag?(y):n" becomes "flag:ifElse(y,n)".
            if (lhs.startsWith("(") && lhs.endsWith(")")) {
                lhs = lhs.substring(1, lhs.length() - 1);
            }
            String rhs = (colIdx < varWithOperations.length() ? varWithOperations.substring(colIdx + 1) : "");
            // The rewritten form is split by the normal path below, so "flag?yes:no" yields
            // ["flag", "ifElse(yes,no)"].
            return splitVariableAndOperations(var + ":ifElse(" + lhs + "," + rhs + ")");
        }

        // Scanning starts at the first separator; prevIdx stays 0, so the text before it becomes
        // the variable name.
        int colIdx = varWithOperations.indexOf(sep);
        if (colIdx < 0) {
            return new String[] { varWithOperations };
        }
        List<String> parts = new ArrayList<String>(2);

        int idx = colIdx;
        int prevIdx = 0;
        int paren = 0;
        for (;idx < varWithOperations.length(); idx++) {
            if (varWithOperations.charAt(idx) == '(') {
                paren++;
            } else if (varWithOperations.charAt(idx) == ')' && paren > 0) {
                paren--;
            } else if (paren == 0 && varWithOperations.startsWith(sep, idx)) {
                // Empty segments from adjacent separators are dropped, so "x::toUpper" gives ["x",
                // "toUpper"].
                if (prevIdx < idx) {
                    parts.add(varWithOperations.substring(prevIdx, idx));
                }
                prevIdx = idx + sep.length();
            }
        }
        if (prevIdx < idx) {
            parts.add(varWithOperations.substring(prevIdx, idx));
        }

        return parts.toArray(new String[parts.size()]);
    }

    @Override
    public Object operate(String operationString, Object object)
    throws IOperation.OperationException
    {
        String operation = operationString;
        String[] operationParameters = null;

        // get parameters if present
        int idx = operationString.indexOf('(');
        // A '(' at position 0 isn't read as a parameter list; the whole string is then looked up
        // as the name.
        if (idx > 0) {
            operation = operationString.substring(0, idx);
            String opParStr = operationString.substring(idx + 1);
            // The ')' must be the last character; text after it makes the syntax invalid.
            if (!opParStr.endsWith(")")) {
                throw IOperation.OperationException.newOperationError(
                    "invalid operation syntax: expected parentheses around parameters: '" + opParStr);
            }
            opParStr = opParStr.substring(0, opParStr.length() - 1);
            // Commas are not escaped and parameters are not trimmed, and String.split drops
            // trailing empty strings, so "ifElse(a,)" yields only ["a"] while "default()" yields
            // [""].
            operationParameters = opParStr.split(",");
        }

        // An operation written without parentheses reaches its conversion with null parameters.
        IOperation op = operators.get(operation);
        if (op != null) {
            return op.operate(operation, operationParameters, object);
        }
        // The error lists every registered name so the caller can see which operations are valid.
        throw IOperation.OperationException.newOperationError(
            MessageFormat.format("unhandled operation; supported operations:\n\t{0}",
                TextUtils.catenateStrings(operators.keySet(), ", ")));
    }
}
