/*
 * Adds to ShareCustom only a CreateTask base type, which create screens extend for their
 * background work.
 */
package jp.co.ralsanor.mypocket.tablet.share;

import android.os.Bundle;

/**
 * 作成タスクを提供する抽象クラス。
 * 
 */
public abstract class ShareCreate
		extends ShareCustom {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public abstract class CreateTask
			extends CustomTask {
		
	}

}
