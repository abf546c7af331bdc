/*
 * Static argument checks for DML calls that throw NorreNiaIllegalArgumentException or
 * NorreNiaGrammarParseException, with messages from NorreNiaErrorCode, when inputs don't fit the
 * operation type, the child-row layout or the table's columns. The checks share no state, so
 * callers can run them in any order.
 */
package org.norrenia.datasource.util;

import java.util.ArrayList;
import java.util.List;

import org.norrenia.datasource.build.TableDimension;
import org.norrenia.datasource.model.ParameterData;
import org.norrenia.ddl.model.ESConfigNames;
import org.norrenia.exception.NorreNiaErrorCode;
import org.norrenia.exception.NorreNiaGrammarParseException;
import org.norrenia.exception.NorreNiaIllegalArgumentException;

public class DMLGrammarCheck {
  public void checkParameterType(List<Object[]> parameterList ,int type){
    if(parameterList == null)
      return;
    for(Object[] parameter:parameterList){
      if(parameter==null)
        continue;
      for (Object object:parameter) {
        if(object instanceof List){
        }

      }
    }
  }

  /**
   * NORMAL_OPERATION rejects any non-null child list, even an empty one.
   */
  public static void checkInsertTypeAndChildParameter(int type,List<Object[]> childParameterList){
    if(type == ESConfigNames.NORMAL_OPERATION && childParameterList!= null){
      throw new NorreNiaIllegalArgumentException(NorreNiaErrorCode.CANNOT_HAVE_CHILD_PARAMETERS.getMessage());
    }
  }

  /**
   * Every row must match the first row's length, and a null row throws the same error; a null or
   * empty list passes. Example: [[1,2],[3,4],[5]] fails on the third row.
   */
  public static void checkChildParameterLength(List<Object[]> childParameterList){
    if(childParameterList == null)
      return;
    int length=0;
    int count=0;
    for(Object[] objects : childParameterList){
      if(objects==null)
        throw new NorreNiaIllegalArgumentException(NorreNiaErrorCode.CHILD_PARAMETER_LENGTH_NOT_EQUAL.getMessage());
      // count is zero only on the first row, which fixes the expected length.
      if(count++==0){
        length = objects.length;
      }
      if(length != objects.length)
        throw new NorreNiaIllegalArgumentException(NorreNiaErrorCode.CHILD_PARAMETER_LENGTH_NOT_EQUAL.getMessage());
    }
  }

  /**
   * When childColumns is non-empty, every entry must be non-null with a non-empty child list.
   * childColumns is read only when the data list has entries, and must then be non-null.
   */
  public static void checkChildLengthForBatch(List<ParameterData> parameterDataList,List<String> childColumns){
    if(parameterDataList == null)
      return;
    for(ParameterData parameterData : parameterDataList) {
      if (childColumns.size() > 0 &&
              (parameterData == null || parameterData.getChildParameterList() == null
                      || parameterData.getChildParameterList().size() == 0))
        throw new NorreNiaIllegalArgumentException(NorreNiaErrorCode.MUST_HAVE_VALUE_CHILD.getMessage());
    }
  }

  /**
   * NORMAL_OPERATION rejects any non-empty column list, but null or empty passes.
   */
  public static void checkColumnListAndType(List<String> columnList,int type){
    if(type == ESConfigNames.NORMAL_OPERATION && columnList != null && columnList.size() > 0)
      throw new NorreNiaIllegalArgumentException(NorreNiaErrorCode.CANNOT_CALL_THIS_METHOD_IN_NORMAL.getMessage());
  }

  /**
   * Throws, with the column appended to the message, only for UpdateChild on a column that
   * tableDimension reports as a child; tableDimension is read only for that update type, where it
   * must be non-null.
   */
  public static void checkSupColumnUpdateChild(List<String> supColumns,TableDimension tableDimension,String column,ESConfigNames.UpdateType updateType){
    if(supColumns == null)
      supColumns = new ArrayList<>();
    if(updateType==ESConfigNames.UpdateType.UpdateChild && tableDimension.isChild(column))
      throw new NorreNiaGrammarParseException(NorreNiaErrorCode.MUST_BE_EQUALS.getMessage()+column);
  }

  public static void checkIsColumn(String column,TableDimension tableDimension){
    // A null tableDimension skips the check, so any column passes.
    if(tableDimension==null)
      return;
    if(!tableDimension.checkFieldName(column))
      throw new NorreNiaIllegalArgumentException(NorreNiaErrorCode.COLUMN_NOT_AVAILABLE.getMessage()+column);
  }

  /**
   * Null and empty lists both fail.
   */
  public static void checkIsAllChildInsert(List<String> supColumns){
    if(supColumns==null || supColumns.size()==0)
      throw new NorreNiaIllegalArgumentException(NorreNiaErrorCode.MUST_HAVE_SUPER_COLUMNS.getMessage());
  }
}
