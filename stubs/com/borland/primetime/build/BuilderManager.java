/*
 * Stand-in for the JBuilder host class of the same name (OpenTools API), which
 * no registry serves: the registered builders, asked in turn for each node of
 * a build.
 */
package com.borland.primetime.build;

import java.util.ArrayList;
import java.util.List;

public class BuilderManager
{
    private static final List<Builder> builders = new ArrayList<Builder>();

    public static void registerBuilder(Builder builder)
    {
        builders.add(builder);
    }

    public static Builder[] getBuilders()
    {
        return builders.toArray(new Builder[builders.size()]);
    }
}
