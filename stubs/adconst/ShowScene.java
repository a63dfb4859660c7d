// Stand-in for the CSJ SDK's show scenes (TTAdConstant.RitScenes).
package adconst;

public enum ShowScene {
    CUSTOMIZE_SCENES
}
