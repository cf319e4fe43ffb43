/*
 * Forwards Home's build and flash calls to a HomeModel and pushes the model's log text back to the
 * view. The constructor also gives the model the Home activity as its Context, and deleteView
 * drops both references.
 */
package com.mycompany.gobool.home;

import com.mycompany.gobool.BaseActivityPresenter;

public class HomePresenter extends BaseActivityPresenter<Home> implements IHome.Presenter{
	private IHome.View view;
	private IHome.Model model;
	
	public HomePresenter(IHome.View View){
		this.view = View;
		this.model = new HomeModel();
		// install() can come before any modification() hands the model its Context
		((HomeModel) model).ctx = (android.content.Context) View;
	}
	
	@Override
	protected void deleteView() {
		this.view = null;
		this.model = null;
	}
	
	@Override
	public void modification(Bean bean){
		model.modification(bean);
	}
	
	@Override
	public void install() {
		model.install();
	}

	@Override
	public void log() {
		view.log(model.getLog());
	}
}
