package cn.com.torvania.enpad12a.activity;

/**
 * The help pictures: SpaceActivity for the help picture list.
 */
public class HelpActivity extends SpaceActivity {
	{
		pictureKind = "help_picture";
	}
}
