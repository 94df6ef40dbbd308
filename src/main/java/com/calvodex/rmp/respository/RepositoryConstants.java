/*
 * Holds the numeric repository type codes with their display labels, and the fixed path ids used
 * by RepositoryManager.
 */
package com.calvodex.rmp.respository;

public class RepositoryConstants {

	public enum RepositoryTypes {

		ALL(0), LOCAL(1), SHARED(2), ONPREMISES(3), AZURE_BLOB(4), AZURE_FILES(5);
		public static RepositoryTypes[] repositoryTypes = RepositoryTypes.values();
		public int repositoryType;

		RepositoryTypes(int repositoryType) {
			this.repositoryType = repositoryType;
		}

		/**
		 * Maps a type code to its label. ALL (0) and any unknown code give an empty string.
		 */
		public static String getRepositoryType(int repositoryType) {
			switch (repositoryType) {
				case 1 :
					return "Local";
				case 2 :
					return "Shared";
				case 3 :
					return "On-premises";
				case 4 :
					return "Azure Blob Storage";
				case 5 :
					return "Azure File Share";
				default :
					return "";
			}
		}
	}

	public enum DefaultPathIds {
		
		/**
		 * Negative path ids. RepositoryManager uses ALL (-2) as its default path id and for each
		 * meta repository connection.
		 */
		CLOUD(-1l), ALL(-2l), OLDFORMAT(-3l), NEWFORMAT(-4l);
		
		public Long pathId;
		
		DefaultPathIds(Long pathId) {
			this.pathId = pathId;
		}
	}



}
