package de.welribex.ttd.scheduler.task.schedule;

import java.util.Date;

/**
 * A schedule whose type is not known to this version of the program, e.g. one stored by a newer
 * version; it never fires.
 */
public class UnknownSchedule extends AbstractSchedule {

  public UnknownSchedule(String id, Date created, Date changed, Date validFrom, Date validUntil) {
    super(id, created, changed, validFrom, validUntil);
  }
}
