package com.dorsatec.utils;

import com.dorsatec.utils.text.Text;

import java.util.Map;

/**
 * A Template that renders by interpolating its stored ${...} string against the map through
 * ExpressionUtils, and names itself by a shortened form of that string.
 */
public class ExpressionTemplate implements Template {

    private String expression;

    public ExpressionTemplate(String expression) {
        this.expression = expression;
    }

    public String render(Map map) {
        return ExpressionUtils.interpolate(expression,map);
    }

    @Override
    public String getName() {
        return "Expression["+Text.toShortString(expression)+"]";
    }

}
