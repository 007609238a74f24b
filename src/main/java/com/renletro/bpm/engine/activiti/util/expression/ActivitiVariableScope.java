/*
 * In-memory Activiti VariableScope backed by two plain maps, one for process-wide variables and
 * one for local ones, so values resolve without an engine execution. All reads and writes act
 * directly on the maps given to the constructor, so changes made through the scope are visible in
 * the caller's maps. Methods about VariableInstance objects return empty maps or null. Every
 * fetchAllVariables flag is ignored.
 */
package com.renletro.bpm.engine.activiti.util.expression;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.activiti.engine.delegate.VariableScope;
import org.activiti.engine.impl.persistence.entity.VariableInstance;

/**
 * <b>类说明：</b>activti variable scope
 */
public class ActivitiVariableScope implements VariableScope {

  /**
   * Process-wide variables; every non-local read and write goes through this map.
   */
  protected Map<String, Object> bpmVariables;

  /**
   * Local variables, used by every *Local method.
   */
  protected Map<String, Object> bpmVariablesLocal;

  public ActivitiVariableScope(Map<String, Object> bpmVariables, Map<String, Object> bpmVariablesLocal){
      // A null argument is replaced by a new empty map. A non-null map is used as given rather
      // than copied, so the caller shares it.
      this.bpmVariables = bpmVariables == null ? new HashMap<String,Object>() : bpmVariables;
      this.bpmVariablesLocal = bpmVariablesLocal == null ? new HashMap<String, Object>() : bpmVariablesLocal;
  }

  /**
   * Returns the live map, so changes a caller makes to it change the scope.
   */
  public Map<String, Object> getVariables() {
    return bpmVariables;
  }

  public Map<String, Object> getVariablesLocal() {
    return bpmVariablesLocal;
  }

  @Override
  public Object getVariable(String variableName) {
    return bpmVariables.get(variableName);
  }

  /**
   * A call with a String argument resolves to the getVariableLocal(String) overload instead. Both
   * overloads do the same lookup.
   */
  public Object getVariableLocal(Object variableName) {
    return bpmVariablesLocal.get(variableName);
  }

  @Override
  public Set<String> getVariableNames() {
    // keySet is a live view, so removing a name from it removes that variable.
    return bpmVariables.keySet();
  }

  @Override
  public Set<String> getVariableNamesLocal() {
    return bpmVariablesLocal.keySet();
  }

  @Override
  public void setVariable(String variableName, Object value) {
    bpmVariables.put(variableName, value);
  }

  /**
   * Returns the value just stored, not the one it replaced.
   */
  @Override
  public Object setVariableLocal(String variableName, Object value) {
    bpmVariablesLocal.put(variableName, value);
    return value;
  }

  @Override
  public void setVariables(Map<String, ? extends Object> bpmVariables) {
    this.bpmVariables.putAll(bpmVariables);
  }

  @Override
  public void setVariablesLocal(Map<String, ? extends Object> bpmVariables) {
    this.bpmVariablesLocal.putAll(bpmVariables);
  }

  @Override
  public boolean hasVariables() {
    // True when the map has at least one entry, even if every value is null.
    if(bpmVariables.size() > 0){
      return true;
    }else{
      return false;
    }
  }

  @Override
  public boolean hasVariablesLocal() {
    if(bpmVariablesLocal.size() > 0){
      return true;
    }else{
      return false;
    }
  }

  /**
   * containsKey tells a variable set to null (true) from an absent one (false), while getVariable
   * returns null for both.
   */
  @Override
  public boolean hasVariable(String variableName) {
    return bpmVariables.containsKey(variableName);
  }

  @Override
  public boolean hasVariableLocal(String variableName) {
    return bpmVariablesLocal.containsKey(variableName);
  }

  /**
   * Behaves like setVariableLocal: an existing entry is overwritten.
   */
  @Override
  public void createVariableLocal(String variableName, Object value) {
    this.bpmVariablesLocal.put(variableName, value);
  }

  public void createVariablesLocal(Map<String, ? extends Object> bpmVariables) {
    this.bpmVariablesLocal.putAll(bpmVariables);
  }

  @Override
  public void removeVariable(String variableName) {
    this.bpmVariables.remove(variableName);
  }

  @Override
  public void removeVariableLocal(String variableName) {
    this.bpmVariablesLocal.remove(variableName);
  }

  @Override
  public void removeVariables() {
    // Clears the shared map, so the map passed to the constructor is emptied too.
    this.bpmVariables.clear();
  }

  @Override
  public void removeVariablesLocal() {
    this.bpmVariablesLocal.clear();
  }

  // ---- VariableScope methods of Activiti 5.22. The scope holds plain values in two maps, so
  // ---- "fetchAllVariables" flags change nothing and there are no stored variable instances.

  @Override
  public Map<String, VariableInstance> getVariableInstances() {
    // A new empty map on each call, because no VariableInstance objects are kept.
    return new HashMap<String, VariableInstance>();
  }

  @Override
  public Map<String, Object> getVariables(Collection<String> variableNames) {
    // Names absent from the map are left out rather than mapped to null; for example, names [a, b]
    // against {a=1} give {a=1}.
    return subMap(bpmVariables, variableNames);
  }

  @Override
  public Map<String, VariableInstance> getVariableInstances(Collection<String> variableNames) {
    return new HashMap<String, VariableInstance>();
  }

  @Override
  public Map<String, Object> getVariables(Collection<String> variableNames, boolean fetchAllVariables) {
    return getVariables(variableNames);
  }

  @Override
  public Map<String, VariableInstance> getVariableInstances(Collection<String> variableNames, boolean fetchAllVariables) {
    return new HashMap<String, VariableInstance>();
  }

  @Override
  public Map<String, VariableInstance> getVariableInstancesLocal() {
    return new HashMap<String, VariableInstance>();
  }

  @Override
  public Map<String, Object> getVariablesLocal(Collection<String> variableNames) {
    return subMap(bpmVariablesLocal, variableNames);
  }

  @Override
  public Map<String, VariableInstance> getVariableInstancesLocal(Collection<String> variableNames) {
    return new HashMap<String, VariableInstance>();
  }

  @Override
  public Map<String, Object> getVariablesLocal(Collection<String> variableNames, boolean fetchAllVariables) {
    return getVariablesLocal(variableNames);
  }

  @Override
  public Map<String, VariableInstance> getVariableInstancesLocal(Collection<String> variableNames, boolean fetchAllVariables) {
    return new HashMap<String, VariableInstance>();
  }

  @Override
  public Object getVariable(String variableName, boolean fetchAllVariables) {
    return getVariable(variableName);
  }

  @Override
  public VariableInstance getVariableInstance(String variableName) {
    // Always null, because values are stored plainly rather than wrapped in instances.
    return null;
  }

  @Override
  public VariableInstance getVariableInstance(String variableName, boolean fetchAllVariables) {
    return null;
  }

  @Override
  public Object getVariableLocal(String variableName) {
    return bpmVariablesLocal.get(variableName);
  }

  @Override
  public VariableInstance getVariableInstanceLocal(String variableName) {
    return null;
  }

  @Override
  public Object getVariableLocal(String variableName, boolean fetchAllVariables) {
    return getVariableLocal(variableName);
  }

  @Override
  public VariableInstance getVariableInstanceLocal(String variableName, boolean fetchAllVariables) {
    return null;
  }

  @Override
  public <T> T getVariable(String variableName, Class<T> variableClass) {
    // Class.cast throws ClassCastException when the value has another type; a missing variable
    // gives null, which cast lets through.
    return variableClass.cast(getVariable(variableName));
  }

  @Override
  public <T> T getVariableLocal(String variableName, Class<T> variableClass) {
    return variableClass.cast(getVariableLocal(variableName));
  }

  @Override
  public void setVariable(String variableName, Object value, boolean fetchAllVariables) {
    setVariable(variableName, value);
  }

  @Override
  public Object setVariableLocal(String variableName, Object value, boolean fetchAllVariables) {
    return setVariableLocal(variableName, value);
  }

  @Override
  public void removeVariables(Collection<String> variableNames) {
    if (variableNames != null) {
      // Removing through the keySet view drops each entry whose name is in the collection. Names
      // that are not present are ignored, and a null collection changes nothing.
      this.bpmVariables.keySet().removeAll(variableNames);
    }
  }

  @Override
  public void removeVariablesLocal(Collection<String> variableNames) {
    if (variableNames != null) {
      this.bpmVariablesLocal.keySet().removeAll(variableNames);
    }
  }

  /**
   * The entries of the given names that the map holds.
   */
  private static Map<String, Object> subMap(Map<String, Object> variables, Collection<String> variableNames) {
    // A new map, so later changes to the result do not touch the scope.
    Map<String, Object> result = new HashMap<String, Object>();
    if (variableNames != null) {
      for (String name : variableNames) {
        if (variables.containsKey(name)) {
          result.put(name, variables.get(name));
        }
      }
    }
    return result;
  }

  public Map<String, Object> getBpmVariables() {
    return bpmVariables;
  }

  public void setBpmVariables(Map<String, Object> bpmVariables) {
    // Replaces the backing map as given; the constructor's null-to-empty rule does not apply here.
    this.bpmVariables = bpmVariables;
  }

  public Map<String, Object> getBpmVariablesLocal() {
    return bpmVariablesLocal;
  }

  public void setBpmVariablesLocal(Map<String, Object> bpmVariablesLocal) {
    this.bpmVariablesLocal = bpmVariablesLocal;
  }

}
