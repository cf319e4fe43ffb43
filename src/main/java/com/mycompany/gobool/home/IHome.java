/*
 * Contracts joining the home screen's view, presenter and model for building, flashing and reading
 * the log.
 */
package com.mycompany.gobool.home;

public interface IHome{
	
	interface Model{
		void modification(Bean bean);

		void install();
		String getLog();
	}
	
	interface View{
		void toMore();
		void log(String s);
	}
	
	interface Presenter{
		void modification(Bean bean);
		void install();
		void log();
	}
	
}
