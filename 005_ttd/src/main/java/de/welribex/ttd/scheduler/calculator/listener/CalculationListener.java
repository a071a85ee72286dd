/*
 * Receives each already-past fire time that the schedule calculator skips over.
 */
package de.welribex.ttd.scheduler.calculator.listener;

import java.util.Date;

public interface CalculationListener {

  public void pastFireTimeCalculated(Date date);

}
