package com.app.jagles.sdk.task.state;

/** How a step of the device setup runs; a screen fills it in before the step starts. */
public class TaskExecParam {
    /** The step is left out. */
    public boolean skip;
}
