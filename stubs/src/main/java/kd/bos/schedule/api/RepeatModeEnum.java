// Stand-in for the host scheduler: how often a plan repeats.
package kd.bos.schedule.api;

public enum RepeatModeEnum {
    NONE,
    ByDays,
    ByWeeks,
    ByMonths,
    ByYears
}
