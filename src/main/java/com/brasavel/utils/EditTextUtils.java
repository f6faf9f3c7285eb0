/*
 * Restricts what can be typed into EditText fields. The InputFilters reject any inserted text that
 * contains a forbidden character or a regex match, and some overloads pair this with a length cap.
 * A string cleaner also removes '#' and ',' and then trims.
 */
package com.brasavel.utils;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class EditTextUtils {
	/**
	 * Under the InputFilter contract, returning "" discards the inserted chunk and null keeps it
	 * as typed. The whole source is matched, so pasting "a,b" inserts nothing rather than "ab".
	 * setFilters replaces any filters already on the field.
	 */
	public static void limitInput(EditText et) {
		InputFilter filter = new InputFilter() {

			@Override
			public CharSequence filter(CharSequence src, int start, int end,
					Spanned dst, int dstart, int dend) {

				Pattern compile = Pattern.compile("[，,#]");
				Matcher matcher = compile.matcher(src.toString());

				if (matcher.find())
					return "";
				else
					return null;
			}
		};
		et.setFilters(new InputFilter[] { filter });
	}

	public static void limitInput(EditText et, int maxLength) {
		InputFilter filter = new InputFilter() {

			@Override
			public CharSequence filter(CharSequence src, int start, int end,
					Spanned dst, int dstart, int dend) {
				
				Pattern compile = Pattern.compile("[，,#]");
				Matcher matcher = compile.matcher(src.toString());

				if (matcher.find())
					return "";
				else
					return null;
			}
		};
		// A zero or negative maxLength falls back to a 32-character cap.
		if (maxLength <= 0)
			maxLength = 32;
		InputFilter lengthFilter = new InputFilter.LengthFilter(maxLength) {
		};
		et.setFilters(new InputFilter[] {filter, lengthFilter });
	}

	public static void limitInput(EditText et, final String regex) {
		InputFilter filter = new InputFilter() {

			@Override
			public CharSequence filter(CharSequence src, int start, int end,
					Spanned dst, int dstart, int dend) {
				// The regex is compiled on every edit, so an invalid pattern throws at the first
				// keystroke rather than when the filter is installed.
				Pattern compile = Pattern.compile(regex);
				Matcher matcher = compile.matcher(src.toString());

				if (matcher.find())
					return "";
				else
					return null;
			}
		};
		et.setFilters(new InputFilter[] { filter });
	}

	public static void limitInput(EditText et, final String regex, int maxLength) {
		InputFilter filter = new InputFilter() {

			@Override
			public CharSequence filter(CharSequence src, int start, int end,
					Spanned dst, int dstart, int dend) {

				Pattern compile = Pattern.compile(regex);
				Matcher matcher = compile.matcher(src.toString());
				if (matcher.find())
					return "";
				else
					return null;
			}
		};
		et.setFilters(new InputFilter[] { filter, new InputFilter.LengthFilter(
				maxLength) });
	}

	/**
	 * 过滤特殊字符（#和,）
	 */
	public static String stringFilter(String str)
			throws PatternSyntaxException {
		// Only the ASCII comma is removed here, not the full-width one the filters reject. For
		// example, " a#b,c " becomes "abc" after the trim.
		String regEx="[#,]";
		
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.replaceAll("").trim();
	}
	
	private void limitInputText(EditText editText){
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			
				String editContent=editText.getText().toString();//获取edittext输入的文本内容
				
				 // 调用过滤方法   
				String newStr = editText.getText().toString();//获取edittext输入的文本内容
				
				 newStr = stringFilter(newStr.toString());   
			        // setText fires onTextChanged again, but that second pass finds the text
			        // already filtered, so it goes no further. The caret is then placed at the end
			        // of the cleaned text.
			        if(!newStr.equals(editContent)){           
			        	editText.setText(newStr);
			        	editText.setSelection(newStr.length());
			        }
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	
}
