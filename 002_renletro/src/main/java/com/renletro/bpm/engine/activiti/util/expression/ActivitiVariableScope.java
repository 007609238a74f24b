package com.renletro.bpm.engine.activiti.util.expression;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.activiti.engine.delegate.VariableScope;

/**
 * <b>类说明：</b>activti variable scope
 */
public class ActivitiVariableScope implements VariableScope {

  protected Map<String, Object> bpmVariables;

  protected Map<String, Object> bpmVariablesLocal;

  public ActivitiVariableScope(Map<String, Object> bpmVariables, Map<String, Object> bpmVariablesLocal){
      this.bpmVariables = bpmVariables == null ? new HashMap<String,Object>() : bpmVariables;
      this.bpmVariablesLocal = bpmVariablesLocal == null ? new HashMap<String, Object>() : bpmVariablesLocal;
  }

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

  @Override
  public Object getVariableLocal(Object variableName) {
    return bpmVariablesLocal.get(variableName);
  }

  @Override
  public Set<String> getVariableNames() {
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

  @Override
  public boolean hasVariable(String variableName) {
    return bpmVariables.containsKey(variableName);
  }

  @Override
  public boolean hasVariableLocal(String variableName) {
    return bpmVariablesLocal.containsKey(variableName);
  }

  @Override
  public void createVariableLocal(String variableName, Object value) {
    this.bpmVariablesLocal.put(variableName, value);
  }

  @Override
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
    this.bpmVariables.clear();
  }

  @Override
  public void removeVariablesLocal() {
    this.bpmVariablesLocal.clear();
  }

  public Map<String, Object> getBpmVariables() {
    return bpmVariables;
  }

  public void setBpmVariables(Map<String, Object> bpmVariables) {
    this.bpmVariables = bpmVariables;
  }

  public Map<String, Object> getBpmVariablesLocal() {
    return bpmVariablesLocal;
  }

  public void setBpmVariablesLocal(Map<String, Object> bpmVariablesLocal) {
    this.bpmVariablesLocal = bpmVariablesLocal;
  }

}
