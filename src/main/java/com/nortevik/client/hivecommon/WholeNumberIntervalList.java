package com.nortevik.client.hivecommon;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of closed intervals of whole numbers, e.g. HTTP status codes.
 */
public class WholeNumberIntervalList
{
    private final List<int[]> m_intervals = new ArrayList<int[]>();

    public void AddInterval(int from, int to)
    {
        m_intervals.add(new int[] {from, to});
    }

    public boolean contains(int number)
    {
        for (int[] interval : m_intervals)
        {
            if (interval[0] <= number && number <= interval[1])
            {
                return true;
            }
        }
        return false;
    }
}
