/*
 * FreeMarker method that looks up a variable either from separate scope and name arguments through
 * VariableFactory, or from one dotted "SCOPE.NAME" string through Var.get.
 */
package com.renletro.framework.var.freemarker;

import com.renletro.framework.var.Var;
import com.renletro.framework.var.VariableFactory;

import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * FreeMarker中获取系统变量的方法,注册名称为var(见VariableModule)<br>
 * 用法: ${var("SCOPE.NAME")} 或 ${var("SCOPE", "NAME")},如 ${var("RU.CUR_USER.name")}、
 * ${var("SESSION", "userId")}<br>
 * 变量不存在时返回空值,模板中可用 ${var("SESSION.x")!} 处理
 *
 */
public class VariableTemplateMethod implements TemplateMethodModel {

	@Override
	public Object exec(@SuppressWarnings("rawtypes") List args) throws TemplateModelException {
		if (args == null || args.size() == 0) {
			throw new TemplateModelException("必需输入变量参数，格式如：var(\"SCOPE.NAME\")");
		}
		// With two or more arguments, only the first two are used as scope and name; both are
		// trimmed, and any further arguments are ignored.
		if (args.size() > 1) {
			return VariableFactory.instance().getVariable(String.valueOf(args.get(0)).trim(),
					String.valueOf(args.get(1)).trim());
		}
		String name = String.valueOf(args.get(0)).trim();
		// A single argument must contain a dot; "SESSION" alone is rejected, while
		// "SESSION.userId" passes.
		if (name.indexOf(".") < 0) {
			throw new TemplateModelException("请输入正确的参数，格式如：var(\"SCOPE.NAME\")");
		}
		// The whole trimmed dotted string is handed over, so splitting into scope and property
		// path happens in Var.get.
		return Var.get(name);
	}
}
