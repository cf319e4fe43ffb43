/*
 * Connects the settings activity to an empty model. deleteView clears both references, and no
 * calls pass between them.
 */
package com.mycompany.gobool.more;

import com.mycompany.gobool.BaseActivityPresenter;

public class MorePresenter extends BaseActivityPresenter<More> implements IMore.Presenter{
	private IMore.View view;
	private IMore.Model model;
	
	public MorePresenter(IMore.View View){
		this.view = View;
		this.model = new MoreModel();
	}
	
	@Override
	protected void deleteView() {
		this.view = null;
		this.model = null;
	}
}
