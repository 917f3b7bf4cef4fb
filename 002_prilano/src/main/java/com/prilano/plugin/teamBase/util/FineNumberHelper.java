/*
 * Small numeric helpers: rounding to two decimals, null-to-zero defaults for Long values, and
 * formatting a Double without trailing zeros.
 */
package com.prilano.plugin.teamBase.util;

import java.math.BigDecimal;
import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;

public class FineNumberHelper {

	public static double set2Scale(double num) {
		// BigDecimal.valueOf goes through Double.toString, so 2.675 rounds to 2.68.
		return BigDecimal.valueOf(num).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

    public static Long default0IfNull(Long value) {
	     return ObjectUtils.defaultIfNull(value, 0L);
    }
    public static Long default0IfNull(Object obj) {
    	if (Objects.nonNull(obj)) {
    		// The value is parsed from toString, so "12" gives 12, but a Double such as 1.5 throws
    		// NumberFormatException.
    		return Long.valueOf(obj.toString()).longValue();
    	}
    	return 0L;
   }

	public static String convertDoubleToString(Double val) {
        // Building from String.valueOf keeps 0.1 as "0.1"; null gives "0".
        BigDecimal bd = new BigDecimal(val == null ? "0" : String.valueOf(val));
        // 去掉尾部的0
        // 但可能得到科学计数形式，如20.00->2E+1
        // 用plainString来输出，去掉科学计数
        return bd.stripTrailingZeros().toPlainString();
    }

}
