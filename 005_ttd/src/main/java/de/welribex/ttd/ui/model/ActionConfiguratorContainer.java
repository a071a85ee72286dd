/*
 * Bundles an action configurator with the two convertible input variables and the action output
 * variable chosen for it, so they travel together. The one-argument constructor leaves all three
 * variables null. The setters replace them later without touching the configurator, which is fixed
 * at construction.
 */
package de.welribex.ttd.ui.model;

import de.welribex.ttd.plugin.ui.configurator.ActionConfigurator;
import de.welribex.ttd.scheduler.task.action.Action;

public class ActionConfiguratorContainer {

	private Action.ConvertibleVariable input1;
	private Action.ConvertibleVariable input2;
	private Action.ActionVariable output;

	private ActionConfigurator configurator;

	public ActionConfiguratorContainer(ActionConfigurator c) {
		this(c, null, null, null);
	}

	/**
	 * Any of the three variables may be null while it is not yet chosen.
	 */
	public ActionConfiguratorContainer(ActionConfigurator c, Action.ConvertibleVariable input1, Action.ConvertibleVariable input2, Action.ActionVariable output) {
		configurator = c;
		this.input1 = input1;
		this.input2 = input2;
		this.output = output;
	}

	public ActionConfigurator getActionConfigurator() {
		return configurator;
	}

	public Action.ConvertibleVariable getInput1() {
		return input1;
	}

	public void setInput1(Action.ConvertibleVariable input1) {
		this.input1 = input1;
	}

	public Action.ConvertibleVariable getInput2() {
		return input2;
	}

	public void setInput2(Action.ConvertibleVariable input2) {
		this.input2 = input2;
	}

	public Action.ActionVariable getOutput() {
		return output;
	}

	public void setOutput(Action.ActionVariable output) {
		this.output = output;
	}
}
