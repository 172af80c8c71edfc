/*
 * Adds to ShareCustom only an UpdateTask base type, which edit screens extend for their background
 * update work.
 */
package jp.co.ralsanor.mypocket.tablet.share;

import android.os.Bundle;

/**
 * 更新タスクを提供する抽象クラス。
 * 
 */
public abstract class ShareEdit
		extends ShareCustom {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 更新タスク。
	 * 
	 */
	public abstract class UpdateTask
			extends CustomTask {
		
	}

}
