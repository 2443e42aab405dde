package rco.quiz_image;

import rco.RCO;

/**
 * RCO whose own clicks are observed by Remote Evaluation.
 */
public class JQuizImageRCO extends RCO {
}
