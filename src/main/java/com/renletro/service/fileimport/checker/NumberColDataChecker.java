package com.renletro.service.fileimport.checker;

/**
 * 数字类型的字段检查器基类
 */
public abstract class NumberColDataChecker <T extends Number> extends AbstractColDataChecker{

}
