/*
 * Describes a schedule that holds only an id and creation and change dates. It offers no fire-time
 * calculation, since it does not extend the predictable schedule types. ManualScheduleBuilder
 * collects those three values, and build hands them to the private constructor.
 */
package de.welribex.ttd.scheduler.task.schedule;

import java.util.Date;

/**
 * The schedule under which a task is started by hand; it never fires by itself.
 */
public class ManualSchedule extends AbstractSchedule {

  private ManualSchedule(String id, Date created, Date changed) {
    // Validity bounds are always null, so getValidFrom and getValidUntil return null.
    super(id, created, changed, null, null);
  }

  public static class ManualScheduleBuilder {

    private String id;
    private Date creationDate;
    private Date changeDate;

    public ManualScheduleBuilder() {
    }

    public ManualScheduleBuilder(ManualSchedule schedule) {
      this.id = schedule.getId();
      this.creationDate = schedule.getCreated();
      this.changeDate = schedule.getChanged();
    }

    public ManualScheduleBuilder withId(String id) {
      this.id = id;
      return this;
    }

    public ManualScheduleBuilder withCreationDate(Date creationDate) {
      this.creationDate = creationDate;
      return this;
    }

    public ManualScheduleBuilder withChangeDate(Date changeDate) {
      this.changeDate = changeDate;
      return this;
    }

    public ManualSchedule build() {
      return new ManualSchedule(id, creationDate, changeDate);
    }
  }
}
