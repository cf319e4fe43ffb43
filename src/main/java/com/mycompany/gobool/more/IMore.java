/*
 * Empty contracts for the settings screen's view, presenter and model.
 */
package com.mycompany.gobool.more;

public interface IMore{
	interface Model{
	}
	
	interface View{
	}
	
	interface Presenter{
	}
}
