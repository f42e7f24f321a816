package bd.nexus.msbam;

/**
 * A parameter shown in the view: its label, its tool tip and the Swing model that holds its value.
 */
class MsBamRefParam<Model> {

	// Label text; an empty or null name shows no label
	private String name;

	// Tool tip text; an empty or null description shows no tool tip
	private String description;

	// Swing model shared by the view component and the param model
	private Model model;

	/**
	 * The setters check nothing, so null and empty values are stored as given.
	 */
	void setName(String name) {
		this.name = name;
	}
	String getName() {
		return name;
	}

	void setDescription(String description) {
		this.description = description;
	}
	String getDescription() {
		return description;
	}

	void setModel(Model model) {
		this.model = model;
	}
	Model getModel() {
		return model;
	}

}
