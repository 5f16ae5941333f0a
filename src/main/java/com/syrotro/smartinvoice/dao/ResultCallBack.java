/*
 * Holds one string result; each set overwrites it, and it is null before the first set.
 */
package com.syrotro.smartinvoice.dao;

public class ResultCallBack {
  private String resultvalue;
  public void SetResultValue(String value){
	  resultvalue=value;
  }
  public String GetResultValue(){
	  return resultvalue;
  }
}
