/*
 * Extends the engine's expression manager so expressions can resolve two platform objects by name,
 * alongside the caller's own entries. The constructor passes a merged map to the parent. A static
 * helper builds that map because it has to exist before the super call.
 */
package com.renletro.bpm.engine.activiti.util.expression;

import com.renletro.bpm.core.BpmTaskCompleteChecker;
import com.renletro.bpm.core.assignee.AssigneeHelper;

import java.util.HashMap;
import java.util.Map;

import org.activiti.engine.impl.el.ExpressionManager;

/**
 * <b>类说明：</b>activiti expression manager
 * <p>在引擎自带表达式管理器的基础上，使流程定义中（解析时被改写的）表达式可以使用平台对象：</p>
 * <ul>
 * <li>__AssigneeHelper：{@link AssigneeHelper}，读取本次请求中用户选定的办理人和流转环节；</li>
 * <li>__CompleteChecker：{@link BpmTaskCompleteChecker}，判断多实例环节是否可以完成。</li>
 * </ul>
 * 构造时传入的Map中的各项也可以在表达式中按名称使用（引擎配置的 beans，或检查表达式时的流程变量）。
 * 传入的Map不会被修改。
 */
public class ActivitiExpressionManager extends ExpressionManager {

	/** 表达式中使用的办理人助手名称 */
	public static final String ASSIGNEE_HELPER_NAME = "__AssigneeHelper";

	/** 表达式中使用的环节完成检查器名称 */
	public static final String COMPLETE_CHECKER_NAME = "__CompleteChecker";

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ActivitiExpressionManager(Map beans) {
		super(createBeans(beans));
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Map<Object, Object> createBeans(Map beans) {
		// A fresh HashMap, so a null argument simply yields a map holding only the two platform
		// entries.
		Map<Object, Object> result = new HashMap<Object, Object>();
		if (beans != null) {
			result.putAll(beans);
		}
		// Put after putAll, so a caller entry with the same name is replaced; each manager gets
		// its own new helper and checker.
		result.put(ASSIGNEE_HELPER_NAME, new AssigneeHelper());
		result.put(COMPLETE_CHECKER_NAME, new BpmTaskCompleteChecker());
		return result;
	}

}
