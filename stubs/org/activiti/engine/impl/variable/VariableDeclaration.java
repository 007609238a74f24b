/*
 * Stand-in for org.activiti.engine.impl.variable.VariableDeclaration of Activiti before 5.11 (gone
 * from the activiti-engine 5.22.0 on the classpath). It describes one variable that an activity
 * declares: its name and type, where its value comes from when the activity's scope starts, and
 * where the value goes back when the scope ends. The project only names it in the signature of
 * BpmnParseListener.parseProperty, which 5.22 never calls (5.22 does not parse <property> into
 * variable declarations).
 */
package org.activiti.engine.impl.variable;

import java.io.Serializable;

import org.activiti.engine.delegate.Expression;
import org.activiti.engine.delegate.VariableScope;

public class VariableDeclaration implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String name;
	protected String type;
	protected String sourceVariableName;
	protected Expression sourceExpression;
	protected String destinationVariableName;
	protected Expression destinationExpression;

	public VariableDeclaration(String name, String type) {
		this.name = name;
		this.type = type;
	}

	/**
	 * Sets the declared variable on the inner scope, from the outer scope's source variable or
	 * from the source expression evaluated against the outer scope.
	 */
	public void initialize(VariableScope innerScopeInstance, VariableScope outerScopeInstance) {
		if (sourceVariableName != null) {
			innerScopeInstance.setVariable(name, outerScopeInstance.getVariable(sourceVariableName));
		} else if (sourceExpression != null) {
			innerScopeInstance.setVariable(name, sourceExpression.getValue(outerScopeInstance));
		}
	}

	/**
	 * Copies the declared variable back to the outer scope, under the destination variable name or
	 * under the name the destination expression gives against the inner scope.
	 */
	public void destroy(VariableScope innerScopeInstance, VariableScope outerScopeInstance) {
		Object value = innerScopeInstance.getVariable(name);
		if (destinationVariableName != null) {
			outerScopeInstance.setVariable(destinationVariableName, value);
		} else if (destinationExpression != null) {
			Object target = destinationExpression.getValue(innerScopeInstance);
			if (target != null) {
				outerScopeInstance.setVariable(target.toString(), value);
			}
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSourceVariableName() {
		return sourceVariableName;
	}

	public void setSourceVariableName(String sourceVariableName) {
		this.sourceVariableName = sourceVariableName;
	}

	public Expression getSourceExpression() {
		return sourceExpression;
	}

	public void setSourceExpression(Expression sourceExpression) {
		this.sourceExpression = sourceExpression;
	}

	public String getDestinationVariableName() {
		return destinationVariableName;
	}

	public void setDestinationVariableName(String destinationVariableName) {
		this.destinationVariableName = destinationVariableName;
	}

	public Expression getDestinationExpression() {
		return destinationExpression;
	}

	public void setDestinationExpression(Expression destinationExpression) {
		this.destinationExpression = destinationExpression;
	}

	@Override
	public String toString() {
		return "VariableDeclaration[" + name + ":" + type + "]";
	}
}
