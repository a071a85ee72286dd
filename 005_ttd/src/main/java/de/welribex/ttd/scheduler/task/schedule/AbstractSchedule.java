package de.welribex.ttd.scheduler.task.schedule;

import java.util.Date;

/**
 * A schedule of a task: when, or on which event, the task is started.
 *
 * The schedule is stored within its task; the <code>type</code> field holds the class name, from which
 * {@link de.welribex.ttd.gson.ScheduleDeserializer} restores the schedule.
 */
public abstract class AbstractSchedule {

  private String id;
  private String type;
  private Date created;
  private Date changed;
  private Date validFrom;
  private Date validUntil;

  public AbstractSchedule(String id, Date created, Date changed, Date validFrom, Date validUntil) {
    this.id = id;
    this.type = getClass().getName();
    this.created = copy(created);
    this.changed = copy(changed);
    this.validFrom = copy(validFrom);
    this.validUntil = copy(validUntil);
  }

  private static Date copy(Date date) {
    return (date != null) ? new Date(date.getTime()) : null;
  }

  public String getId() {
    return id;
  }

  public Date getCreated() {
    return created;
  }

  public Date getChanged() {
    return changed;
  }

  /**
   * Returns the date before which the schedule does not fire, or <code>null</code>.
   */
  public Date getValidFrom() {
    return validFrom;
  }

  /**
   * Returns the date after which the schedule does not fire any more, or <code>null</code>.
   */
  public Date getValidUntil() {
    return validUntil;
  }
}
