package com.nortevik.client.dsi.dataengine.utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameter values of one execution of a query, by parameter position.
 */
public class ExecutionContext
{
    private final List<ParameterInputValue> m_inputs = new ArrayList<ParameterInputValue>();

    public List<ParameterInputValue> getInputs()
    {
        return m_inputs;
    }
}
